/*
 * Generates getters for the six named part fields of QuadrupedModel, so a model cast to this
 * interface exposes its head, body and four legs. Each accessor string must match the field's name
 * in the target class, or the accessor fails to apply.
 */
package com.raltetix.fabric.mixin;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the vanilla quadruped model parts. */
@Mixin(QuadrupedModel.class)
public interface QuadrupedModelAccessor {
    @Accessor("head") ModelPart ralteTix$getHead();
    @Accessor("body") ModelPart ralteTix$getBody();
    @Accessor("leftFrontLeg") ModelPart ralteTix$getLeftFrontLeg();
    @Accessor("rightFrontLeg") ModelPart ralteTix$getRightFrontLeg();
    @Accessor("leftHindLeg") ModelPart ralteTix$getLeftHindLeg();
    @Accessor("rightHindLeg") ModelPart ralteTix$getRightHindLeg();
}
