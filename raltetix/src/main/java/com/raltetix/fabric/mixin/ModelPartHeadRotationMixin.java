/*
 * Hooks the start of ModelPart.translateAndRotate on the client. Parts registered with
 * LegacyHeadRenderOverride get their pose transform from it, and the game's own translation and
 * rotation is skipped for them. Parts that are not registered go through the method unchanged.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.LegacyHeadRenderOverride;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = ModelPart.class, priority = 900)
abstract class ModelPartHeadRotationMixin {

    @Inject(
            method = "translateAndRotate(Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ralteTix$applyActualParentHeadRotation(PoseStack pose, CallbackInfo ci) {
        // For a registered part, the override supplies the transform and the original method is
        // skipped. Unregistered parts run unchanged.
        if (LegacyHeadRenderOverride.applyIfRegistered((ModelPart) (Object) this, pose)) {
            // Without this cancel, the part's own translation and rotation would run as well,
            // after whatever the override already did to the pose.
            ci.cancel();
        }
    }
}
