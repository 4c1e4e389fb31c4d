/*
 * Keeps a bounded, time-ordered deque of blade samples (base point, tip point, time, RGB colour)
 * and turns it into trail geometry. sample appends at most one entry per distinct time and
 * restarts the history on any discontinuity. mesh first drops samples older than the style
 * lifetime scaled by strength, then emits two oppositely wound quads for each adjacent pair, with
 * u taken from age and v from position across the blade.
 */
package com.raltetix.universal.neoforge.fabric;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Pure fixed-capacity temporal sampler and mesh builder.
 */
public final class SwordTrailHistory {
    /**
     * Once full, each new sample evicts the oldest one.
     */
    static final int MAX_SAMPLES = 96;

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();

    public void clear() {
        samples.clear();
    }

    public boolean isEmpty() {
        return samples.isEmpty();
    }

    int size() {
        return samples.size();
    }

    /**
     * Converts the model-local blade segment through the current stack pose, offsets it by the
     * origin, and appends it to the retained history. Time going backwards, gaps of more than two
     * ticks, and implausible jumps start a new history.
     */
    public void sample(Matrix4f modelToRoot, Vector3dc origin, double time,
                       SwordTrailStyle style, int color) {
        Vector3d base = point(modelToRoot, origin, style.base());
        Vector3d tip = point(modelToRoot, origin, style.tip());
        // A non-finite point or a blade shorter than 1.0e-4 (the square root of 1.0e-8) cannot
        // form a surface, so the history restarts.
        if (!base.isFinite() || !tip.isFinite() || base.distanceSquared(tip) < 1.0e-8) {
            clear();
            return;
        }
        Sample previous = samples.peekLast();
        if (previous != null) {
            // Distances are squared, so 16.0 means a jump of more than 4 units; a tip moving from
            // x 0 to x 5 between samples restarts the trail rather than drawing a long streak.
            if (time < previous.time || time - previous.time > 2.0
                    || base.distanceSquared(previous.base) > 16.0
                    || tip.distanceSquared(previous.tip) > 16.0) {
                clear();
            } else if (time == previous.time) {
                return;
            }
        }
        // Alpha is dropped here and restored as fully opaque in vertex.
        samples.addLast(new Sample(base, tip, time, color & 0xffffff));
        while (samples.size() > MAX_SAMPLES) {
            samples.removeFirst();
        }
    }

    private static Vector3d point(Matrix4f matrix, Vector3dc origin, SwordTrailStyle.Point point) {
        Vector3f local = matrix.transformPosition(new Vector3f(point.x(), point.y(), point.z()));
        // Points keep the origin they were taken at, and mesh subtracts the current origin, so
        // older samples are not dragged along when the origin moves.
        return new Vector3d(origin).add(local.x, local.y, local.z);
    }

    /**
     * Evicts expired samples and emits a double-sided quad for every adjacent pair. Returned
     * positions are relative to {@code origin}.
     */
    public List<Vertex> mesh(double time, float strength, Vector3dc origin, SwordTrailStyle style) {
        // Non-positive or non-finite strength disables the trail and discards its history.
        if (!Float.isFinite(strength) || strength <= 0.0f) {
            clear();
            return List.of();
        }
        double lifetime = lifetimeTicks(style, strength);
        // Eviction uses age >= lifetime: with lifetime 10 at time 50, a sample from time 40 is
        // dropped, one from 40.5 is kept.
        while (!samples.isEmpty() && time - samples.peekFirst().time >= lifetime) {
            samples.removeFirst();
        }
        if (samples.size() < 2) {
            return List.of();
        }

        // Eight vertices per adjacent pair: the second quad repeats the first in reverse winding
        // so the trail shows from both sides under back-face culling.
        List<Vertex> vertices = new ArrayList<>((samples.size() - 1) * 8);
        Sample previous = null;
        for (Sample current : samples) {
            if (previous != null) {
                // u runs from 0 (new) to 1 (expired) when fading is on, and stays 0 otherwise.
                float oldLife = SwordTrailRenderData.lifeU(time - previous.time, lifetime, style.fade());
                float newLife = SwordTrailRenderData.lifeU(time - current.time, lifetime, style.fade());
                vertices.add(vertex(previous, origin, 0.0, oldLife, 0.0f));
                vertices.add(vertex(previous, origin, 1.0, oldLife, 1.0f));
                vertices.add(vertex(current, origin, 1.0, newLife, 1.0f));

                vertices.add(vertex(current, origin, 0.0, newLife, 0.0f));
                vertices.add(vertex(current, origin, 0.0, newLife, 0.0f));
                vertices.add(vertex(current, origin, 1.0, newLife, 1.0f));
                vertices.add(vertex(previous, origin, 1.0, oldLife, 1.0f));
                vertices.add(vertex(previous, origin, 0.0, oldLife, 0.0f));
            }
            previous = current;
        }
        return List.copyOf(vertices);
    }

    static double lifetimeTicks(SwordTrailStyle style, float strength) {
        if (!Float.isFinite(strength) || strength <= 0.0f) {
            return 0.0;
        }
        // Strength is capped at 2; a style lifetime of 6 ticks with strength 3 gives 12.
        return style.lifetimeTicks() * Math.min(2.0f, strength);
    }

    private static Vertex vertex(Sample sample, Vector3dc origin, double blade, float life, float across) {
        // blade 0 is the base and 1 the tip; the result is made relative to the mesh origin.
        Vector3d position = new Vector3d(sample.base).lerp(sample.tip, blade).sub(origin);
        // The top byte is set so every vertex is drawn fully opaque in colour, leaving fading to
        // the texture lookup.
        return new Vertex((float)position.x, (float)position.y, (float)position.z,
                0xff000000 | sample.color, life, across);
    }

    private record Sample(Vector3d base, Vector3d tip, double time, int color) {
    }

    public record Vertex(float x, float y, float z, int color, float life, float across) {
    }
}
