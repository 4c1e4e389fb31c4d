package com.raltetix.fabric.mixin;

import com.raltetix.fabric.HitFeedbackClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1200 is above the Mixin default of 1000.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_572.class, priority = 1200)
abstract class HumanoidModelHitReactionMixin<T extends class_1309> {
    @Shadow public class_630 field_3398;
    @Shadow public class_630 field_3391;
    @Shadow public class_630 field_3401;
    @Shadow public class_630 field_27433;
    @Shadow public class_630 field_3392;
    @Shadow public class_630 field_3397;

    @Inject(
            method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V",
            at = @At("TAIL"))
    private void ralteTix$applyKccChestReaction(
            T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch,
            CallbackInfo ci) {
        // Runs at TAIL, so the hit reaction is applied after the method has finished its own part
        // setup. The part order must match the parameters of HitFeedbackClient.apply.
        HitFeedbackClient.apply(
                entity.method_5628(), this.field_3391, this.field_3398, this.field_27433,
                this.field_3401, this.field_3397, this.field_3392);
    }
}
