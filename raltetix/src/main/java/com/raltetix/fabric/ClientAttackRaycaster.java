/*
 * Casts a horizontal fan of rays from the local player's eyes to pick attack targets, and records
 * the rays and chosen hit boxes as a debug snapshot. trace stops each ray at the first solid block
 * and tests every nearby candidate entity's padded box along it. It ranks each entity by how many
 * entities stood in front of it on its best ray, then keeps the nearest targets. Results come back
 * as parallel arrays, and the shapes from the last call stay readable through debugSnapshot.
 */
package com.raltetix.fabric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.DoubleStream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ClientAttackRaycaster {
    /**
     * Volatile so a thread calling debugSnapshot sees the latest snapshot, which trace replaces as
     * a whole.
     */
    private static volatile DebugSnapshot debug = new DebugSnapshot(List.of());

    public static TraceResult trace(Minecraft minecraft, float length, float arcDegrees, int maximumTargets) {
        if (minecraft.level == null || minecraft.player == null) {
            return new TraceResult(new int[0], new int[0], new double[0]);
        }

        Vec3 origin = minecraft.player.getEyePosition(1.0F);
        Vec3 direction = minecraft.player.getViewVector(1.0F).normalize();
        // One ray per 3 degrees of arc plus one, clamped to 3..61; a 90 degree arc gives
        // ceil(30)+1 = 31 rays, and a 0 degree arc still gives 3.
        int rayCount = Math.clamp((int) Math.ceil(arcDegrees / 3.0F) + 1, 3, 61);
        // The search box reaches one block past the longest ray, so every entity a ray can touch
        // becomes a candidate.
        var boundingBox = minecraft.player.getBoundingBox().inflate(length + 1.0D);
        List<Entity> candidates = minecraft.level.getEntities(minecraft.player, boundingBox,
                entity -> entity != minecraft.player && entity.isAlive() && !entity.isSpectator() && entity.isPickable());

        LinkedHashMap<Integer, RayHit> best = new LinkedHashMap<>();
        List<DebugShape> shapes = new ArrayList<>(rayCount + maximumTargets);
        for (int i = 0; i < rayCount; i++) {
            float progress = rayCount == 1 ? 0.5F : i / (float) (rayCount - 1);
            float yaw = (progress - 0.5F) * arcDegrees;
            // Rays shorten toward the edges of the fan: falloff is 0 at the centre and 1 at either
            // end, so the edge rays reach 72% of length.
            float falloff = Math.abs(progress * 2.0F - 1.0F);
            float localLength = length * (1.0F - 0.28F * falloff * falloff);
            Vec3 rayDirection = direction.yRot((float) Math.toRadians(yaw)).normalize();
            Vec3 farEnd = origin.add(rayDirection.scale(localLength));
            HitResult block = minecraft.level.clip(new ClipContext(origin, farEnd,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
            // Entity tests stop at the first solid block, so mobs behind walls are not hit.
            Vec3 rayEnd = block.getType() == HitResult.Type.MISS ? farEnd : block.getLocation();

            List<RayHit> hits = new ArrayList<>();
            for (Entity entity : candidates) {
                // Boxes are padded by 0.3 so that near misses still count.
                Optional<Vec3> hit = entity.getBoundingBox().inflate(0.3D).clip(origin, rayEnd);
                if (hit.isEmpty()) {
                    continue;
                }
                double distanceSquared = origin.distanceToSqr(hit.get());
                hits.add(new RayHit(entity, hit.get(), distanceSquared, 0));
            }
            hits.sort(Comparator.comparingDouble(RayHit::distanceSquared));
            // Depth is the entity's place in this ray's distance-sorted list: 0 for the first
            // entity struck, 1 for the one behind it, and so on.
            for (int depth = 0; depth < hits.size(); depth++) {
                RayHit raw = hits.get(depth);
                RayHit candidate = new RayHit(raw.entity, raw.position, raw.distanceSquared, depth);
                RayHit existing = best.get(candidate.entity.getId());
                // Across all rays an entity keeps its shallowest depth, and on equal depth the
                // closer hit point.
                if (existing == null || candidate.penetrationDepth < existing.penetrationDepth
                        || candidate.penetrationDepth == existing.penetrationDepth
                        && candidate.distanceSquared < existing.distanceSquared) {
                    best.put(candidate.entity.getId(), candidate);
                }
            }
            shapes.add(line(origin, rayEnd,
                    hits.isEmpty() ? 0.15F : 0.10F,
                    hits.isEmpty() ? 0.55F : 1.0F,
                    hits.isEmpty() ? 1.0F : 0.10F));
        }

        // At least one target is kept even when maximumTargets is zero or negative.
        List<RayHit> targets = best.values().stream()
                .sorted(Comparator.comparingDouble(RayHit::distanceSquared))
                .limit(Math.max(1, maximumTargets))
                .toList();
        for (RayHit target : targets) {
            var box = target.entity.getBoundingBox().inflate(0.03D);
            shapes.add(new DebugShape(box, null, null, 0.10F, 1.0F, 0.10F));
        }
        debug = new DebugSnapshot(List.copyOf(shapes));
        // All arrays run in target order; hitPositions holds three values per target, so target
        // k's point sits at indices 3k to 3k+2.
        return new TraceResult(targets.stream().mapToInt(t -> t.entity.getId()).toArray(),
                targets.stream().mapToInt(RayHit::penetrationDepth).toArray(),
                targets.stream().flatMapToDouble(t -> DoubleStream.of(t.position.x, t.position.y, t.position.z)).toArray());
    }

    public static DebugSnapshot debugSnapshot() {
        return debug;
    }

    /**
     * Parallel per-target arrays as built by trace; all three are empty when there is no level or
     * player.
     */
    public record TraceResult(int[] entityIds, int[] penetrationDepths, double[] hitPositions) {
    }

    public record DebugSnapshot(List<DebugShape> shapes) {
    }

    /**
     * Holds either a box with null endpoints or a line segment with a null box, plus its red,
     * green and blue components.
     */
    public record DebugShape(AABB box, Vec3 from, Vec3 to, float red, float green, float blue) {
    }

    private record RayHit(Entity entity, Vec3 position, double distanceSquared, int penetrationDepth) {
    }

    private static DebugShape line(Vec3 from, Vec3 to, float red, float green, float blue) {
        return new DebugShape(null, from, to, red, green, blue);
    }

    private ClientAttackRaycaster() {
    }
}
