package com.raltetix.universal.neoforge.fabric;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/// Support-area helpers: finds the block surfaces near the feet, detects walking off an edge and
/// derives the body lean and leg rotation toward the nearest support.
public final class FootSupport {
    /**
     * The tiny epsilon keeps a drop of exactly half a block, e.g. onto a slab, inside the limit
     * despite rounding.
     */
    static final double DROP_LIMIT = 0.5 + 1.0e-6;

    /// Height tolerance within which a surface counts as floor contact.
    static final double SURFACE_HEIGHT_EPSILON = 0.08;

    /// Distance to the support below which no body lean is applied.
    static final double BODY_CLEARANCE = 0.1;

    private FootSupport() {}

    public record Surface(double minX, double minZ, double maxX, double maxZ, double y) {}
    public record Offset(double x, double z) {
        public static final Offset ZERO = new Offset(0.0, 0.0);
    }

    /// True when a surface lies at the feet height and overlaps the foot rectangle.
    public static boolean supports(Surface surface, double footMinX, double footMinZ,
                                   double footMaxX, double footMaxZ, double playerFootY) {
        // Strict comparisons: a surface that only touches the foot rectangle's edge gives no
        // support.
        return Math.abs(surface.y - playerFootY) <= SURFACE_HEIGHT_EPSILON
                && surface.maxX > footMinX && surface.minX < footMaxX
                && surface.maxZ > footMinZ && surface.minZ < footMaxZ;
    }

    /// A neighbouring lower floor at most half a block below the feet, not an actual hole/edge.
    public static boolean lowerFloor(Surface surface, double footMinX, double footMinZ,
                                     double footMaxX, double footMaxZ, double playerFootY) {
        double drop = playerFootY - surface.y;
        // The drop must exceed the contact tolerance, so floor at foot height is never counted as
        // lower.
        return drop > SURFACE_HEIGHT_EPSILON && drop <= DROP_LIMIT
                && surface.maxX > footMinX && surface.minX < footMaxX
                && surface.maxZ > footMinZ && surface.minZ < footMaxZ;
    }

    /// Looks half a block ahead along the motion (at most two ticks of it); any growth of the
    /// distance to the nearest support predicts walking off an edge.
    public static boolean movingOffEdge(List<Surface> supports, double x, double z,
                                        double motionX, double motionZ) {
        double speed = Math.hypot(motionX, motionZ);
        // Below 0.19 blocks per tick, no edge is ever predicted.
        if (speed < 0.19) return false;
        // Ticks of look-ahead. E.g. speed 0.5 gives 1 tick. At 0.2 the cap of 2 applies, so the
        // look-ahead is only 0.4 blocks.
        double prediction = Math.min(2.0, 0.5 / speed);
        Offset now = nearest(supports, x, z);
        Offset ahead = nearest(supports,
                x + motionX * prediction, z + motionZ * prediction);
        // The margin keeps equal distances, such as zero while standing on a support, from
        // counting as growth.
        return ahead.x * ahead.x + ahead.z * ahead.z > now.x * now.x + now.z * now.z + 1.0e-8;
    }

    /// Closest point on a surface's XZ rectangle. Pulling the sample inward on very small surfaces
    /// keeps each candidate an interior support point.
    public static Offset nearest(List<Surface> supports, double x, double z) {
        double best = Double.POSITIVE_INFINITY;
        // An empty list, or no support within range, yields ZERO.
        Offset result = Offset.ZERO;
        for (Surface support : supports) {
            // Inset is at most 0.025, or a quarter of the side. E.g. a 0.04-wide surface is inset
            // by 0.01.
            double insetX = Math.min(0.025, (support.maxX - support.minX) * 0.25);
            double insetZ = Math.min(0.025, (support.maxZ - support.minZ) * 0.25);
            double clampedX = Math.max(support.minX + insetX, Math.min(support.maxX - insetX, x));
            double clampedZ = Math.max(support.minZ + insetZ, Math.min(support.maxZ - insetZ, z));
            double offsetX = clampedX - x;
            double offsetZ = clampedZ - z;
            double distance = offsetX * offsetX + offsetZ * offsetZ;
            // Strict less-than: on a tie, the earlier surface in the list wins.
            if (distance < best) {
                best = distance;
                result = new Offset(offsetX, offsetZ);
            }
        }
        // Supports farther than 0.75 blocks are ignored.
        return best <= 0.5625 ? result : Offset.ZERO;
    }

    /// Body-lean translation toward the support, capped at 0.125 blocks.
    public static Offset bodyAssist(Offset footOffset) {
        double planarDistance = Math.hypot(footOffset.x, footOffset.z);
        if (planarDistance <= BODY_CLEARANCE) return Offset.ZERO;
        // E.g. an offset of 0.3 leans 0.125 along it; an offset of 0.15 leans 0.05.
        double amount = Math.min(planarDistance - BODY_CLEARANCE, 0.125) / planarDistance;
        return new Offset(footOffset.x * amount, footOffset.z * amount);
    }

    /// Exponentially smooths an offset over time; large or backward time steps reset it.
    public static final class Smoother {
        private Offset value = Offset.ZERO;
        private double lastTime = Double.NaN;

        public Offset update(Offset target, double now) {
            // The first call, or any call after a reset, returns ZERO and only records the time.
            if (!Double.isFinite(lastTime) || now < lastTime || now - lastTime > 5.0) {
                reset();
                lastTime = now;
                return value;
            }
            // Blend depends on elapsed time, not call count. A step of 1.0 closes about 36% of the
            // gap.
            double blend = 1.0 - Math.exp(-0.45 * (now - lastTime));
            value = new Offset(
                    value.x + (target.x - value.x) * blend,
                    value.z + (target.z - value.z) * blend);
            lastTime = now;
            return value;
        }

        public void reset() {
            value = Offset.ZERO;
            lastTime = Double.NaN;
        }
    }

    /// Rotates the leg endpoint toward the offset support point while keeping the leg length; the
    /// horizontal part is clamped to that length.
    public static Quaternionf rotationToSupport(Vector3fc endpoint, double offsetX, double offsetZ) {
        double endpointDistanceSquared = endpoint.lengthSquared();
        // A zero-length leg or zero offset gives the identity rotation.
        if (endpointDistanceSquared < 1.0e-12
                || offsetX * offsetX + offsetZ * offsetZ < 1.0e-12) {
            return new Quaternionf();
        }

        double footX = endpoint.x() + offsetX;
        double footZ = endpoint.z() + offsetZ;
        double horizontalDistanceSquared = footX * footX + footZ * footZ;
        // Shortening the horizontal part to the leg length keeps the square root below
        // non-negative.
        if (horizontalDistanceSquared > endpointDistanceSquared) {
            double scale = Math.sqrt(endpointDistanceSquared / horizontalDistanceSquared);
            footX *= scale;
            footZ *= scale;
            horizontalDistanceSquared = endpointDistanceSquared;
        }
        // The foot stays on the same vertical side as the endpoint. Math.max absorbs rounding
        // below zero.
        double footY = Math.copySign(Math.sqrt(Math.max(0.0,
                endpointDistanceSquared - horizontalDistanceSquared)), endpoint.y());

        // Both vectors have the leg's length, so this rotation only redirects the leg.
        return new Quaternionf().rotationTo(endpoint, new Vector3f(
                (float) footX, (float) footY, (float) footZ));
    }
}
