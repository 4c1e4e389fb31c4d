/*
 * Appends a PlayerEyeRenderLayer to each AvatarRenderer at the end of its constructor, reaching
 * the protected addLayer through the LivingEntityRendererLayerInvoker cast. Because require = 0 is
 * set, the game still loads if the constructor signature does not match, and the eye layer is then
 * simply absent.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.PlayerEyeRenderLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
abstract class PlayerRendererEyeLayerMixin {
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void ralteTix$addEyeLayer(EntityRendererProvider.Context context, boolean slim, CallbackInfo ci) {
        ((LivingEntityRendererLayerInvoker)this).ralteTix$addLayer(
                new PlayerEyeRenderLayer((RenderLayerParent)(Object)this));
    }
}
