/*
 * After the client finishes loading resources, reloads SwordTrailResources from the current
 * resource manager, so trail data follows resource pack changes. The hook sits at RETURN, so it
 * runs only after the vanilla load-finished work.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.SwordTrailResources;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class SwordTrailReloadMixin {
    @Inject(method = "onResourceLoadFinished", at = @At("RETURN"))
    private void ralteTix$reloadSwordTrails(CallbackInfo ci) {
        SwordTrailResources.reload(Minecraft.getInstance().getResourceManager());
    }
}
