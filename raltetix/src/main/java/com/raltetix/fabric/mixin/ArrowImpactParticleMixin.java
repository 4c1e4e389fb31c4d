/*
 * For arrows shot by the local player, spawns one impact wave on the client and, except for
 * tridents, also a projectile hit effect. At the head of each tick the arrow ray-tests its coming
 * movement, so the effect can appear before the hit callbacks run. The entity-hit and block-hit
 * callbacks also feed the same spawn method. The shared latch field keeps it to one spawn per
 * arrow. For entity hits, the effect is placed where the movement segment enters the target's
 * bounding box.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.HitFeedbackClient;
import com.raltetix.fabric.ImpactWaveClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
abstract class ArrowImpactParticleMixin {

	/**
	 * Latch so each arrow spawns at most one wave. The predicted hit in tick and the real hit
	 * callbacks both go through ralteTix$spawn, and whichever runs first wins.
	 */
	@Unique
	private boolean ralteTix$impactWaveSpawned;

	@Inject(method = "tick", at = @At("HEAD"))
	private void ralteTix$predictClientImpact(CallbackInfo ci) {
		AbstractArrow arrow = (AbstractArrow)(Object)this;
		// The latch test comes first, so an arrow that has already spawned skips the ray test.
		// Server arrows, and arrows fired by anyone other than the local player, never predict.
		if (ralteTix$impactWaveSpawned || !arrow.level().isClientSide() || arrow.getOwner() != Minecraft.getInstance().player) {
			return;
		}
		// The filter skips the shooter, entities that can't be picked, and spectators. MISS means
		// nothing lies on this tick's path.
		HitResult hit = ProjectileUtil.getHitResultOnMoveVector(arrow, entity -> entity != arrow.getOwner() && entity.isPickable() && !entity.isSpectator());
		if (hit.getType() != HitResult.Type.MISS) {
			Vec3 start = arrow.position();
			// The segment covers exactly one tick of travel from the current position.
			Vec3 end = start.add(arrow.getDeltaMovement());
			ralteTix$spawn(hit instanceof EntityHitResult entityHit ? ralteTix$entityIntersection(entityHit, start, end) : hit.getLocation());
		}
	}

	@Inject(method = "onHitEntity", at = @At("HEAD"))
	private void ralteTix$entityImpact(EntityHitResult hit, CallbackInfo ci) {
		AbstractArrow arrow = (AbstractArrow)(Object)this;
		Vec3 movement = arrow.getDeltaMovement();
		// The segment runs from one tick behind to one tick ahead of the current position. The box
		// clip can then find the entry face whether the position lies in front of the box or
		// inside it.
		Vec3 start = arrow.position().subtract(movement);
		Vec3 end = arrow.position().add(movement);
		ralteTix$spawn(ralteTix$entityIntersection(hit, start, end));
	}

	@Inject(method = "onHitBlock", at = @At("HEAD"))
	private void ralteTix$blockImpact(BlockHitResult hit, CallbackInfo ci) {
		ralteTix$spawn(hit.getLocation());
	}

	/**
	 * This runs from three paths, so the owner, side and latch checks repeat here. The latch is
	 * set before spawning, so a second caller in the same tick returns early.
	 */
	private void ralteTix$spawn(Vec3 location) {
		AbstractArrow arrow = (AbstractArrow)(Object)this;
		if (ralteTix$impactWaveSpawned || !arrow.level().isClientSide() || arrow.getOwner() != Minecraft.getInstance().player) {
			return;
		}
		ralteTix$impactWaveSpawned = true;
		ImpactWaveClient.spawn(location, arrow.getDeltaMovement(), 0.72F);
		// Tridents get only the wave.
		if (!((Object)this instanceof ThrownTrident)) {
			HitFeedbackClient.spawnProjectileImpact(location, arrow.getDeltaMovement());
		}
	}

	@Unique
	private Vec3 ralteTix$entityIntersection(EntityHitResult hit, Vec3 start, Vec3 end) {
		// First clips the exact box. If that misses, it retries with the box grown by 0.3 on every
		// side, and then falls back to the hit location. For example, a path passing 0.2 blocks
		// outside the box misses the first clip but hits the grown one.
		return hit.getEntity().getBoundingBox().clip(start, end)
			.orElseGet(() -> hit.getEntity().getBoundingBox().inflate(0.3D).clip(start, end).orElse(hit.getLocation()));
	}
}
