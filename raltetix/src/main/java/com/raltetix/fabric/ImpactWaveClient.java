/*
 * Tracks the local player's falls each client tick and emits ground-wave particles on a hard
 * landing; other callers can request waves through the spawn overloads. Fall state is kept per
 * entity id, and ids other than the current player's are pruned every 200 ticks. Each spawn packs
 * scale and starting weight into the particle's velocity and emits a mirrored pair of particles.
 */
package com.raltetix.fabric;

import com.raltetix.RalteTixParticles;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** Emits ground-wave particles on hard landings and on request. */
public final class ImpactWaveClient {
	private static final Map<Integer, FallState> FALLS = new HashMap<>();
	private static long tick;

	private ImpactWaveClient() {}

	public static void tick() {
		tick++;
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) {
			FALLS.clear();
			return;
		}
		// A new state starts with the current ground flag, so being on the ground at first sight
		// does not count as a landing.
		FallState state = FALLS.computeIfAbsent(player.getId(), ignored -> new FallState(player.onGround()));
		if (!player.onGround()) {
			state.maximumFallDistance = Math.max(state.maximumFallDistance, (float) player.fallDistance);
		} else {
			// A landing is an air-to-ground change after a fall of more than 5 blocks at its
			// largest point.
			boolean landed = !state.wasOnGround && state.maximumFallDistance > 5.0F;
			if (landed) {
				spawn(new Vec3(player.getX(), player.getY() + 0.025, player.getZ()), new Vec3(0, 1, 0));
			}
			state.maximumFallDistance = 0.0F;
		}
		state.wasOnGround = player.onGround();
		if (tick % 200 == 0) {
			// Only the current player's id survives pruning.
			FALLS.keySet().removeIf(id -> id != player.getId());
		}
	}

	public static void spawn(Vec3 origin, Vec3 horizontal) {
		spawn(origin, horizontal, 1.0F);
	}

	public static void spawn(Vec3 origin, Vec3 horizontal, float scale) {
		spawn(origin, horizontal, scale, 1.0F);
	}

	public static void spawn(Vec3 origin, Vec3 horizontal, float scale, float initialWeight) {
		Minecraft client = Minecraft.getInstance();
		// With no level, or with the wave or its strength turned off, nothing is emitted.
		if (client.level == null || !RalteTixClientConfig.impactWave()
			|| RalteTixClientConfig.impactWaveStrength() <= 0) return;
		float encodedScale = Math.clamp(scale, 0.1F, 3.0F);
		// For example, scale 1.5 and weight 0.4 encode as 10 + 1.5 + 0.04 = 11.54, while full
		// weight encodes as 1.5.
		float encodedWeight = Math.clamp(initialWeight, 0.0F, 1.0F);
		// The direction's length carries the scale; below full weight it is offset by 10
		// and also carries the weight, with the scale in tenths so the particle can split them.
		double encodedStrength = encodedWeight >= 0.999F
			? encodedScale
			: 10.0 + Math.round(encodedScale * 10.0F) / 10.0 + encodedWeight * 0.1;
		// A near-zero direction, such as the landing call's, falls back to straight up.
		Vec3 direction = horizontal.lengthSqr() < 1.0e-6
			? new Vec3(0, 1, 0)
			: horizontal.normalize();
		direction = direction.scale(encodedStrength);
		client.level.addParticle(RalteTixParticles.IMPACT_WAVE,
			origin.x, origin.y, origin.z, direction.x, direction.y, direction.z);
		// The second particle mirrors the first so the wave spreads both ways.
		client.level.addParticle(RalteTixParticles.IMPACT_WAVE,
			origin.x, origin.y, origin.z, -direction.x, -direction.y, -direction.z);
	}

	private static final class FallState {
		private boolean wasOnGround;
		private float maximumFallDistance;

		private FallState(boolean wasOnGround) {
			this.wasOnGround = wasOnGround;
		}
	}
}
