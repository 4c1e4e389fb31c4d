/*
 * Hooks an optional external first-person arm renderer by class name. @Pseudo, together with
 * require = 0 and remap = false, lets the mod load when that class or method is missing. Around
 * each renderFirstPerson call it marks the start and end in PunchyRenderCompat. At the start it
 * also records the first-person trail root in SwordTrailClient, the same call SwordTrailHandMixin
 * makes for vanilla arm rendering. The end hook fires at RETURN, so a render that exits by
 * throwing never reaches endFirstPersonRender.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.PunchyRenderCompat;
import com.raltetix.fabric.SwordTrailClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "punchy.client.render.PunchyArmRenderer", remap = false)
abstract class PunchyArmRendererMixin {
    @Inject(method = "renderFirstPerson", at = @At("HEAD"), require = 0, remap = false)
    private static void ralteTix$beginPunchyFirstPerson(ItemInHandRenderer renderer,
                                                         LocalPlayer player,
                                                         float partialTick,
                                                         PoseStack poseStack,
                                                         SubmitNodeCollector collector,
                                                         int packedLight,
                                                         CallbackInfo ci) {
        PunchyRenderCompat.beginFirstPersonRender();
        // Called at HEAD, before the hooked method changes the pose stack, so the trail root is
        // taken from the pose passed in.
        SwordTrailClient.firstPersonRoot(player, poseStack, partialTick, packedLight);
    }

    @Inject(method = "renderFirstPerson", at = @At("RETURN"), require = 0, remap = false)
    private static void ralteTix$endPunchyFirstPerson(CallbackInfo ci) {
        PunchyRenderCompat.endFirstPersonRender();
    }
}
