/*
 * Accessor interface that exposes the head, body and four leg parts of a quadruped model, so other
 * code can pose them directly.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(QuadrupedModel.class)
public interface QuadrupedModelAccessor {
	@Accessor("head")
	ModelPart ralteTix$getHead();

	@Accessor("body")
	ModelPart ralteTix$getBody();

	@Accessor("leftFrontLeg")
	ModelPart ralteTix$getLeftFrontLeg();

	@Accessor("rightFrontLeg")
	ModelPart ralteTix$getRightFrontLeg();

	@Accessor("leftHindLeg")
	ModelPart ralteTix$getLeftHindLeg();

	@Accessor("rightHindLeg")
	ModelPart ralteTix$getRightHindLeg();
}
