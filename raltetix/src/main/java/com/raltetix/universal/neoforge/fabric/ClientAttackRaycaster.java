/*
 * Sweeps a horizontal fan of rays from the player's eyes to find which nearby entities an attack
 * arc touches. trace queries candidate entities once, casts each ray until it meets a block, and
 * records every padded entity box the ray crosses in distance order. For each entity it keeps the
 * shallowest hit, then returns the nearest hits as parallel arrays and replaces a shared debug
 * snapshot of rays and chosen boxes, which debugSnapshot hands to any reader.
 */
package com.raltetix.universal.neoforge.fabric;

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
     * Replaced whole by trace with an immutable list, so a reader on another thread sees either
     * the old or the new set of shapes; an early return leaves it unchanged.
     */
    private static volatile DebugSnapshot debug = new DebugSnapshot(List.of());

    private ClientAttackRaycaster() {}

    public static TraceResult trace(
            Minecraft client,
            float range,
            float arcDegrees,
            int maxTargets
    ) {
        // With no level or player there is nothing to trace, so the result is three empty arrays.
        if (client.level == null || client.player == null) {
            return new TraceResult(new int[0], new int[0], new double[0]);
        }

        Vec3 start = client.player.getEyePosition(1.0F);
        Vec3 centerDirection = client.player.getViewVector(1.0F).normalize();
        // About one ray per three degrees plus one, kept within 3 to 61: a 90 degree arc gives
        // ceil(30)+1 = 31 rays, and a zero arc is raised to 3.
        int rayCount = Math.clamp((int) Math.ceil(arcDegrees / 3.0F) + 1, 3, 61);
        // One entity query serves every ray, because the box reaches range plus one block beyond
        // the player's box, further than any ray goes.
        AABB broadPhase = client.player.getBoundingBox().inflate(range + 1.0D);
        List<Entity> entities = client.level.getEntities(
                client.player,
                broadPhase,
                candidate -> candidate != client.player
                        && candidate.isAlive()
                        && !candidate.isSpectator()
                        && candidate.isPickable()
        );

        LinkedHashMap<Integer, RayHit> uniqueHits = new LinkedHashMap<>();
        List<DebugShape> shapes = new ArrayList<>(rayCount + maxTargets);
        for (int index = 0; index < rayCount; index++) {
            float progress = rayCount == 1 ? 0.5F : index / (float) (rayCount - 1);
            // Spreads rays evenly from minus half the arc to plus half around the look direction;
            // 31 rays over 90 degrees sit 3 degrees apart.
            float angle = (progress - 0.5F) * arcDegrees;
            // Rays toward the edges of the arc reach less far than the center ray.
            float edge = Math.abs(progress * 2.0F - 1.0F);
            // With range 3, the center ray reaches 3 blocks and the two outermost rays reach 3 ×
            // 0.72 = 2.16.
            float rayRange = range * (1.0F - 0.28F * edge * edge);
            Vec3 direction = centerDirection
                    .yRot((float) Math.toRadians(angle))
                    .normalize();
            Vec3 intendedEnd = start.add(direction.scale(rayRange));
            // Each ray stops at the first block collider, ignoring fluids, so entities beyond that
            // point are not reached.
            net.minecraft.world.phys.HitResult blockHit = client.level.clip(new ClipContext(
                    start,
                    intendedEnd,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    client.player
            ));
            Vec3 rayEnd = blockHit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                    ? intendedEnd
                    : blockHit.getLocation();

            List<RayHit> rayHits = new ArrayList<>();
            for (Entity entity : entities) {
                // Padding each box by 0.30 blocks lets rays that graze a small target still count.
                Optional<Vec3> intersection = entity.getBoundingBox()
                        .inflate(0.30D)
                        .clip(start, rayEnd);
                if (intersection.isEmpty()) {
                    continue;
                }
                double distance = start.distanceToSqr(intersection.get());
                rayHits.add(new RayHit(entity, intersection.get(), distance, 0));
            }
            rayHits.sort(java.util.Comparator.comparingDouble(RayHit::distanceSquared));
            // After the distance sort, the index is the penetration depth: 0 for the first entity
            // on this ray, 1 for the one behind it.
            for (int depth = 0; depth < rayHits.size(); depth++) {
                RayHit raw = rayHits.get(depth);
                RayHit hit = new RayHit(
                        raw.entity,
                        raw.position,
                        raw.distanceSquared,
                        depth
                );
                RayHit old = uniqueHits.get(hit.entity.getId());
                // An entity crossed by several rays keeps its smallest depth, and the closer hit
                // breaks ties, so one unobstructed ray is enough to make it depth 0.
                if (old == null
                        || hit.penetrationDepth < old.penetrationDepth
                        || hit.penetrationDepth == old.penetrationDepth
                        && hit.distanceSquared < old.distanceSquared) {
                    uniqueHits.put(hit.entity.getId(), hit);
                }
            }

            shapes.add(line(
                    start,
                    rayEnd,
                    rayHits.isEmpty() ? 0.15F : 0.10F,
                    rayHits.isEmpty() ? 0.55F : 1.0F,
                    rayHits.isEmpty() ? 1.0F : 0.10F
            ));
        }

        // Targets are ranked by distance rather than depth, and at least one is kept even when
        // maxTargets is zero or negative.
        List<RayHit> selected = uniqueHits.values().stream()
                .sorted(java.util.Comparator.comparingDouble(RayHit::distanceSquared))
                .limit(Math.max(1, maxTargets))
                .toList();
        for (RayHit hit : selected) {
            shapes.add(new DebugShape(
                    hit.entity.getBoundingBox().inflate(0.03D),
                    null,
                    null,
                    0.10F,
                    1.0F,
                    0.10F
            ));
        }
        debug = new DebugSnapshot(List.copyOf(shapes));

        // Arrays are parallel by target; hitPositions holds three coordinates per target, so
        // target i spans indices 3i to 3i+2.
        return new TraceResult(
                selected.stream().mapToInt(hit -> hit.entity.getId()).toArray(),
                selected.stream().mapToInt(RayHit::penetrationDepth).toArray(),
                selected.stream()
                        .flatMapToDouble(hit -> DoubleStream.of(
                                hit.position.x,
                                hit.position.y,
                                hit.position.z
                        ))
                        .toArray()
        );
    }

    public static DebugSnapshot debugSnapshot() {
        return debug;
    }

    public record TraceResult(
            int[] entityIds,
            int[] penetrationDepths,
            double[] hitPositions
    ) {}

    public record DebugSnapshot(List<DebugShape> shapes) {}

    /**
     * Either a box with null endpoints or a line with a null box, with colour channels from 0 to
     * 1.
     */
    public record DebugShape(
            AABB box,
            Vec3 from,
            Vec3 to,
            float red,
            float green,
            float blue
    ) {}

    private record RayHit(
            Entity entity,
            Vec3 position,
            double distanceSquared,
            int penetrationDepth
    ) {}

    private static DebugShape line(
            Vec3 from,
            Vec3 to,
            float red,
            float green,
            float blue
    ) {
        return new DebugShape(null, from, to, red, green, blue);
    }
}
