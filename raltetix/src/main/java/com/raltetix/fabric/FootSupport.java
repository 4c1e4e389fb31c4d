package com.raltetix.fabric;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Pure foot-support geometry. */
public final class FootSupport {
	private FootSupport() {}

	/** Horizontal bounds of a support surface plus its top Y. */
	public record Surface(double minX, double minZ, double maxX, double maxZ, double y) {}

	public record Offset(double x, double z) {
		public static final Offset ZERO = new Offset(0, 0);
	}

	/** A foot is supported when it overlaps a surface within snapping distance. */
	public static boolean supports(Surface surface, double minX, double minZ, double maxX, double maxZ, double feetY) {
		// Allows 0.08 above or below the feet. Overlap is strict, so surfaces that only touch an
		// edge do not count.
		return Math.abs(surface.y - feetY) <= 0.08 && surface.maxX > minX && surface.minX < maxX
			&& surface.maxZ > minZ && surface.minZ < maxZ;
	}

	/** An overlapping surface lying below the snapping distance but at most half a block down. */
	public static boolean lowerFloor(Surface surface, double minX, double minZ, double maxX, double maxZ, double feetY) {
		double drop = feetY - surface.y;
		// Starts where supports stops at 0.08. The extra 0.000001 keeps an exact half-block drop
		// from failing to floating-point error.
		return drop > 0.08 && drop <= 0.500001 && surface.maxX > minX && surface.minX < maxX
			&& surface.maxZ > minZ && surface.minZ < maxZ;
	}

	/**
	 * Predicts whether continuing the current motion a short way ahead moves the body
	 * farther from its nearest support.
	 */
	public static boolean movingOffEdge(List<Surface> surfaces, double x, double z,
			double motionX, double motionZ) {
		double speed = Math.hypot(motionX, motionZ);
		// Below 0.19 per tick, this never predicts an edge.
		if (speed < 0.19) return false;
		// Looks 0.5 ahead, but at most 2 ticks. For example, speed 0.2 looks 0.4 ahead and speed
		// 0.5 looks 0.5 ahead.
		double prediction = Math.min(2, 0.5 / speed);
		Offset now = nearest(surfaces, x, z);
		Offset ahead = nearest(surfaces, x + motionX * prediction, z + motionZ * prediction);
		return ahead.x * ahead.x + ahead.z * ahead.z
			> now.x * now.x + now.z * now.z + 1.0e-8;
	}

	/** Horizontal offset to the closest point on a slightly inset surface, or zero if none is within 0.75. */
	public static Offset nearest(List<Surface> surfaces, double x, double z) {
		double best = Double.POSITIVE_INFINITY;
		Offset result = Offset.ZERO;
		for (Surface surface : surfaces) {
			// On narrow surfaces the inset shrinks to a quarter of the width, so the clamp range
			// never inverts. For example, width 0.06 gives an inset of 0.015.
			double insetX = Math.min(0.025, (surface.maxX - surface.minX) * 0.25);
			double insetZ = Math.min(0.025, (surface.maxZ - surface.minZ) * 0.25);
			double cx = Math.max(surface.minX + insetX, Math.min(surface.maxX - insetX, x));
			double cz = Math.max(surface.minZ + insetZ, Math.min(surface.maxZ - insetZ, z));
			double dx = cx - x;
			double dz = cz - z;
			double distance = dx * dx + dz * dz;
			if (distance < best) {
				best = distance;
				result = new Offset(dx, dz);
			}
		}
		// Zero means either standing over a surface or having none within range, including an
		// empty list.
		return best <= 0.75 * 0.75 ? result : Offset.ZERO;
	}

	/** Small body-center shift toward support, capped at 0.125. */
	public static Offset bodyAssist(Offset towardSupport) {
		double distance = Math.hypot(towardSupport.x, towardSupport.z);
		if (distance <= 0.10) return Offset.ZERO;
		// Only the part beyond 0.10 is used. For example, 0.2 gives a shift of 0.1, and anything
		// from 0.225 up gives 0.125.
		double scale = Math.min(distance - 0.10, 0.125) / distance;
		return new Offset(towardSupport.x * scale, towardSupport.z * scale);
	}

	/**
	 * Rotation turning the endpoint toward a horizontally offset point of the same length,
	 * keeping the sign of its vertical component.
	 */
	public static Quaternionf rotationToSupport(Vector3fc endpoint, double offsetX, double offsetZ) {
		double lengthSquared = endpoint.lengthSquared();
		if (lengthSquared < 1.0e-12 || offsetX * offsetX + offsetZ * offsetZ < 1.0e-12) {
			return new Quaternionf();
		}
		double x = endpoint.x() + offsetX;
		double z = endpoint.z() + offsetZ;
		double horizontalSquared = x * x + z * z;
		// The horizontal reach is capped at the endpoint's length, so the target keeps the same
		// length as the endpoint.
		if (horizontalSquared > lengthSquared) {
			double scale = Math.sqrt(lengthSquared / horizontalSquared);
			x *= scale;
			z *= scale;
			horizontalSquared = lengthSquared;
		}
		double y = Math.copySign(Math.sqrt(Math.max(0, lengthSquared - horizontalSquared)), endpoint.y());
		return new Quaternionf().rotationTo(endpoint, new Vector3f((float) x, (float) y, (float) z));
	}

	/** Exponentially smooths offsets over time, resetting on large gaps or time going backwards. */
	public static final class Smoother {
		private Offset value = Offset.ZERO;
		private double lastTime = Double.NaN;

		public Offset update(Offset target, double time) {
			// The first call, a backwards step or a gap over 5 returns zero without applying the
			// target.
			if (!Double.isFinite(lastTime) || time < lastTime || time - lastTime > 5.0) {
				reset();
				lastTime = time;
				return value;
			}
			// For example, a step of 1 moves about 36% of the way to the target.
			double weight = 1.0 - Math.exp(-0.45 * (time - lastTime));
			value = new Offset(value.x + (target.x - value.x) * weight,
				value.z + (target.z - value.z) * weight);
			lastTime = time;
			return value;
		}

		public void reset() {
			value = Offset.ZERO;
			lastTime = Double.NaN;
		}
	}
}
