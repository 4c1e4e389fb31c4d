/*
 * Holds the camera still for a configured number of ticks after the local player lands a critical
 * hit, but only while that player is the camera entity. start arms the freeze, tick counts it
 * down, and position runs each frame with the live camera position. position returns either the
 * held point or the live one and records what it returned. All of this state is static and tied to
 * one player, level and camera type, and reset clears it whenever any of these changes.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class CriticalHitCameraStop {

	private static Entity owner;
	private static Object level;
	private static Object perspective;
	private static Vec3 lastPosition;
	private static Vec3 heldPosition;
	private static int remainingTicks;

	private CriticalHitCameraStop() {
	}

	public static void start(AbstractClientPlayer player) {
		Minecraft client = Minecraft.getInstance();
		if (!RalteTixClientConfig.criticalFreeze() || player != client.player
				|| client.getCameraEntity() != player) {
			return;
		}
		if (owner != player || level != client.level || perspective != client.options.getCameraType()) {
			reset();
		}
		if (remainingTicks == 0) {
			// A new freeze reuses the last position that position returned, so the camera stops
			// where it already was; a renewed freeze keeps its existing held point.
			heldPosition = lastPosition;
		}
		remainingTicks = Math.max(remainingTicks, RalteTixClientConfig.criticalFreezeTicks());
	}

	public static void tick() {
		// Clearing the held point at zero lets the next freeze capture a fresh position.
		if (remainingTicks > 0 && --remainingTicks == 0) {
			heldPosition = null;
		}
	}

	public static Vec3 position(Entity entity, Vec3 current) {
		Minecraft client = Minecraft.getInstance();
		Object cameraType = client.options.getCameraType();
		if (entity != client.player || entity != client.getCameraEntity()) {
			reset();
			return current;
		}
		if (owner != entity || level != client.level || perspective != cameraType) {
			// Keep a freeze that was started before any camera owner was recorded
			boolean pending = owner == null && remainingTicks > 0;
			int ticks = remainingTicks;
			reset();
			owner = entity;
			level = client.level;
			perspective = cameraType;
			if (pending) {
				remainingTicks = ticks;
			}
		}
		if (!RalteTixClientConfig.criticalFreeze()) {
			remainingTicks = 0;
			heldPosition = null;
		}
		if (remainingTicks > 0) {
			if (heldPosition == null) {
				heldPosition = current;
			}
			lastPosition = heldPosition;
			return heldPosition;
		}
		lastPosition = current;
		return current;
	}

	public static void reset() {
		owner = null;
		level = null;
		perspective = null;
		lastPosition = null;
		heldPosition = null;
		remainingTicks = 0;
	}
}
