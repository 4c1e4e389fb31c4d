/*
 * Hooks two ModelPart methods into LegacyHeadRenderOverride. Copying a part passes its source and
 * target to copyTarget, and each translateAndRotate call first lets applyIfRegistered try this
 * part, skipping vanilla when it reports success.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.universal.neoforge.fabric.LegacyHeadRenderOverride;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ModelPart.class, priority = 900)
abstract class ModelPartHeadRotationMixin {
    /**
     * Runs once vanilla copyFrom has finished, so copyTarget sees the part after its vanilla state
     * is copied.
     */
    @Inject(method = "copyFrom", at = @At("RETURN"))
    private void ralteTix$copyHeadTarget(ModelPart source, CallbackInfo ci) {
        LegacyHeadRenderOverride.copyTarget(source, (ModelPart) (Object) this);
    }

    @Inject(method = "translateAndRotate(Lcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"), cancellable = true)
    private void ralteTix$applyActualParentHeadRotation(PoseStack poses, CallbackInfo ci) {
        // A true result cancels vanilla translateAndRotate, so its transform is not added on top;
        // false lets vanilla run unchanged.
        if (LegacyHeadRenderOverride.applyIfRegistered((ModelPart) (Object) this, poses)) {
            ci.cancel();
        }
    }
}
