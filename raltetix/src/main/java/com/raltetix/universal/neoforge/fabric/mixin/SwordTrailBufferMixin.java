/*
 * Hooks the client buffer source so that SwordTrailRenderer.flush receives it after every
 * completed batch end, with no client-only environment annotation.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.SwordTrailRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiBufferSource.BufferSource.class)
abstract class SwordTrailBufferMixin {
    /**
     * Runs at RETURN of the no-argument endBatch(), after all pending layers have been ended.
     */
    @Inject(method = "endBatch()V", at = @At("RETURN"))
    private void ralteTix$flushTrailsAfterLayers(CallbackInfo ci) {
        SwordTrailRenderer.flush((MultiBufferSource.BufferSource) (Object) this);
    }
}
