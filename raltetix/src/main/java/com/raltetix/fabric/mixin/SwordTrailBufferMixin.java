/*
 * Hooks the client buffer source so that each time a full batch is ended, SwordTrailRenderer.flush
 * receives that same buffer source.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.SwordTrailRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(MultiBufferSource.BufferSource.class)
abstract class SwordTrailBufferMixin {
    /**
     * RETURN of the no-argument endBatch() means this runs after every pending layer has already
     * been ended.
     */
    @Inject(method = "endBatch()V", at = @At("RETURN"))
    private void ralteTix$flushTrailsAfterLayers(CallbackInfo ci) {
        SwordTrailRenderer.flush((MultiBufferSource.BufferSource) (Object) this);
    }
}
