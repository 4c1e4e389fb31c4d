/*
 * Runs after the trident special renderer finishes submitting its draw, and, only while
 * SwordTrailClient reports a capture is needed, passes the same pose stack and node collector to
 * SwordTrailRenderer with the trident model texture.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.SwordTrailClient;
import com.raltetix.fabric.SwordTrailRenderer;

import net.minecraft.client.model.object.projectile.TridentModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.TridentSpecialRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TridentSpecialRenderer.class)
abstract class TridentTrailMixin {
    /**
     * Injecting at RETURN means the trident's own draw has already been submitted when the trail
     * capture runs.
     */
    @Inject(method = "submit", at = @At("RETURN"))
    private void ralteTix$captureTrident(PoseStack poses, SubmitNodeCollector nodes, int light, int overlay, boolean foil, int outline, CallbackInfo callback) {
        if (SwordTrailClient.needsCapture()) {
            SwordTrailRenderer.renderTrident(poses, nodes, TridentModel.TEXTURE);
        }
    }
}
