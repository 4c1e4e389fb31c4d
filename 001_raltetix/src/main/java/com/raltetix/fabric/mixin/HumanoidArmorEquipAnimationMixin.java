package com.raltetix.fabric.mixin;

import com.raltetix.fabric.RalteTixAnimations;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_970.class)
abstract class HumanoidArmorEquipAnimationMixin {
    @Inject(
            method = "method_17157",
            at = @At("HEAD"))
    private void ralteTix$pushArmorCurve(
            class_4587 pose, class_4597 buffers, int light, class_1309 entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float yRot, float xRot, CallbackInfo ci) {
        // This method_22903 and the method_22909 in the RETURN hook must stay paired. They run for
        // every entity, even when no scale is applied.
        pose.method_22903();
        if (entity instanceof class_742 player) {
            // Only players get the equip scale. Other entities render at their normal size.
            float scale = RalteTixAnimations.armorEquipScale(player, partialTick);
            pose.method_22905(scale, scale, scale);
        }
    }

    @Inject(
            method = "method_17157",
            at = @At("RETURN"))
    private void ralteTix$popArmorCurve(
            class_4587 pose, class_4597 buffers, int light, class_1309 entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float yRot, float xRot, CallbackInfo ci) {
        pose.method_22909();
    }
}
