/*
 * Once HumanoidModel.setupAnim has finished posing the model, passes the entity id and six of its
 * parts to HitFeedbackClient.apply, so any hit reaction is applied on top of the vanilla pose. The
 * priority of 1200 sets this mixin's order against other mixins on HumanoidModel.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.HitFeedbackClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = HumanoidModel.class, priority = 1200)
abstract class HumanoidModelHitReactionMixin<T extends LivingEntity> {
    /**
     * These are the model's own part fields, so whatever HitFeedbackClient.apply changes on them
     * is what gets rendered.
     */
    @Shadow public ModelPart head;
    @Shadow public ModelPart body;
    @Shadow public ModelPart rightArm;
    @Shadow public ModelPart leftArm;
    @Shadow public ModelPart rightLeg;
    @Shadow public ModelPart leftLeg;

    /**
     * At TAIL all of setupAnim's own rotation writes are done, so that method cannot overwrite the
     * reaction.
     */
    @Inject(
            method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void ralteTix$applyKccChestReaction(
            T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch,
            CallbackInfo ci) {
        HitFeedbackClient.apply(
                entity.getId(), this.body, this.head, this.leftArm,
                this.rightArm, this.leftLeg, this.rightLeg);
    }
}
