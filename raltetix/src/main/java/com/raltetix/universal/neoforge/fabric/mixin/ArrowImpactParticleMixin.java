/*
 * Spawns one impact wave, plus a projectile impact effect for non-trident arrows, when an arrow
 * shot by the local player hits something on the client. Each tick predicts the hit along the
 * coming motion, so the effect can appear before the real hit callbacks run. The hit callbacks
 * onHitEntity and onHitBlock also spawn. All paths go through ralteTix$spawn, and its shared flag
 * makes the first path that fires the only one that spawns.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.HitFeedbackClient;
import com.raltetix.universal.neoforge.fabric.ImpactWaveClient;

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
	 * Set once by ralteTix$spawn and never cleared, so each arrow instance produces at most one
	 * wave.
	 */
	@Unique
	private boolean ralteTix$impactWaveSpawned;

	@Inject(method = "tick", at = @At("HEAD"))
	private void ralteTix$predictClientImpact(CallbackInfo ci) {
		AbstractArrow arrow = (AbstractArrow) (Object) this;
		// Prediction runs only on the client, only for arrows owned by the local player, and only
		// until a wave has spawned.
		if (ralteTix$impactWaveSpawned || !arrow.level().isClientSide() || arrow.getOwner() != Minecraft.getInstance().player) {
			return;
		}
		// Traces this tick's motion vector. The trace skips the owner, entities that cannot be
		// picked and spectators.
		HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(arrow, entity -> entity != arrow.getOwner() && entity.isPickable() && !entity.isSpectator());
		if (hitResult.getType() != HitResult.Type.MISS) {
			Vec3 base = arrow.position();
			// The segment from the current position to position plus velocity is the path the
			// arrow will travel this tick.
			Vec3 tip = base.add(arrow.getDeltaMovement());
			// For entity hits the point is recomputed on the entity's box along that segment,
			// which places the wave on the body surface.
			Vec3 location = hitResult instanceof EntityHitResult entityHit
					? ralteTix$entityIntersection(entityHit, base, tip)
					: hitResult.getLocation();
			ralteTix$spawn(location);
		}
	}

	@Inject(method = "onHitEntity", at = @At("HEAD"))
	private void ralteTix$entityImpact(EntityHitResult result, CallbackInfo ci) {
		AbstractArrow arrow = (AbstractArrow) (Object) this;
		Vec3 velocity = arrow.getDeltaMovement();
		// The segment runs from one tick back to one tick ahead of the current position. This lets
		// it cross the target box even if the arrow has already moved into or past it.
		Vec3 base = arrow.position().subtract(velocity);
		Vec3 tip = arrow.position().add(velocity);
		ralteTix$spawn(ralteTix$entityIntersection(result, base, tip));
	}

	@Inject(method = "onHitBlock", at = @At("HEAD"))
	private void ralteTix$blockImpact(BlockHitResult result, CallbackInfo ci) {
		ralteTix$spawn(result.getLocation());
	}

	private void ralteTix$spawn(Vec3 location) {
		AbstractArrow arrow = (AbstractArrow) (Object) this;
		if (ralteTix$impactWaveSpawned || !arrow.level().isClientSide() || arrow.getOwner() != Minecraft.getInstance().player) {
			return;
		}
		// Set before spawning, so the prediction and the callbacks of the same tick cannot both
		// produce a wave.
		ralteTix$impactWaveSpawned = true;
		ImpactWaveClient.spawn(location, arrow.getDeltaMovement(), 0.72F);
		// Tridents still get the impact wave but skip the projectile impact effect.
		if (!((Object) this instanceof ThrownTrident)) {
			HitFeedbackClient.spawnProjectileImpact(location, arrow.getDeltaMovement());
		}
	}

	/**
	 * Tries the exact bounding box first. On a miss it tries the box grown by 0.30 on every side,
	 * and as a last resort it uses the location reported by the hit.
	 */
	@Unique
	private Vec3 ralteTix$entityIntersection(EntityHitResult result, Vec3 base, Vec3 tip) {
		return result.getEntity().getBoundingBox()
				.clip(base, tip)
				.orElseGet(() -> result.getEntity().getBoundingBox().inflate(0.30D)
						.clip(base, tip)
						.orElse(result.getLocation()));
	}
}
