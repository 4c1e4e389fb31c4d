package com.raltetix.fabric;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Trail capture and meshing. Samples are stored as blade base and tip points and turned into a
 * ribbon mesh relative to the given origin.
 */
public final class SwordTrailHistory {
    /** Upper bound on retained samples. */
    static final int MAX_SAMPLES = 96;

    /**
     * Oldest first. Times never decrease because an earlier time clears the history.
     */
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

    /** {@code time} is Minecraft's fractional partial-tick clock, not a frame counter. */
    public void sample(Matrix4f modelToRoot, Vector3dc origin, double time, SwordTrailStyle style, int color) {
        // Root-space points offset by the origin.
        Vector3d base = point(modelToRoot, origin, style.base());
        Vector3d tip = point(modelToRoot, origin, style.tip());
        // 1.0e-8 squared means a blade shorter than 1.0e-4.
        if (!base.isFinite() || !tip.isFinite() || base.distanceSquared(tip) < 1.0e-8) {
            // Without a usable blade segment the trail must not bridge across the gap.
            clear();
            return;
        }
        Sample previous = samples.peekLast();
        if (previous != null) {
            // The history is broken when time goes back, when there is a gap over 2 ticks, or when
            // either end moves more than 4 units (16 = 4²). The new sample then starts a fresh
            // history.
            if (time < previous.time || time - previous.time > 2.0
                    || base.distanceSquared(previous.base) > 16.0
                    || tip.distanceSquared(previous.tip) > 16.0) {
                clear();
            } else if (time == previous.time) {
                // A second draw at the same time must not contribute a zero-length segment.
                return;
            }
        }
        // Alpha is stripped here. vertex() sets it back to opaque.
        samples.addLast(new Sample(base, tip, time, color & 0x00ffffff));
        // Example: adding a 97th sample drops the oldest one.
        while (samples.size() > MAX_SAMPLES) {
            samples.removeFirst();
        }
    }

    private static Vector3d point(Matrix4f matrix, Vector3dc origin, SwordTrailStyle.Point point) {
        Vector3f local = matrix.transformPosition(new Vector3f(point.x(), point.y(), point.z()));
        return new Vector3d(origin).add(local.x, local.y, local.z);
    }

    /** Builds a mesh relative to {@code origin}, dropping samples older than the lifetime. */
    public List<Vertex> mesh(double time, float strength, Vector3dc origin, SwordTrailStyle style) {
        // A zero, negative or non-finite strength discards the history.
        if (!Float.isFinite(strength) || strength <= 0f) {
            clear();
            return List.of();
        }
        double lifetime = lifetimeTicks(style, strength);
        // Example: lifetime 6 and time 120.25 drops a sample from 114.25, whose age is exactly 6.
        while (!samples.isEmpty() && time - samples.peekFirst().time >= lifetime) {
            samples.removeFirst();
        }
        // A single sample forms no segment.
        if (samples.size() < 2) {
            return List.of();
        }
        // Eight vertices per pair of samples, one quad for each winding.
        List<Vertex> vertices = new ArrayList<>((samples.size() - 1) * 8);
        Sample previous = null;
        for (Sample sample : samples) {
            if (previous != null) {
                // Example with fade on: age 3 of lifetime 6 gives 0.5.
                float oldLife = SwordTrailRenderData.lifeU(time - previous.time, lifetime, style.fade());
                float newLife = SwordTrailRenderData.lifeU(time - sample.time, lifetime, style.fade());
                // Both windings so the ribbon is visible from either side.
                vertices.add(vertex(previous, origin, 0.0, oldLife, 0.0f));
                vertices.add(vertex(previous, origin, 1.0, oldLife, 1.0f));
                vertices.add(vertex(sample, origin, 1.0, newLife, 1.0f));
                vertices.add(vertex(sample, origin, 0.0, newLife, 0.0f));

                vertices.add(vertex(sample, origin, 0.0, newLife, 0.0f));
                vertices.add(vertex(sample, origin, 1.0, newLife, 1.0f));
                vertices.add(vertex(previous, origin, 1.0, oldLife, 1.0f));
                vertices.add(vertex(previous, origin, 0.0, oldLife, 0.0f));
            }
            previous = sample;
        }
        // The returned list is immutable.
        return List.copyOf(vertices);
    }

    /** Style lifetime scaled by strength, capped at twice the authored lifetime. */
    static double lifetimeTicks(SwordTrailStyle style, float strength) {
        if (!Float.isFinite(strength) || strength <= 0f) {
            return 0.0;
        }
        // Example: lifetime 8 gives 16 at strength 3 and 4 at strength 0.5.
        return style.lifetimeTicks() * Math.min(2.0f, strength);
    }

    private static Vertex vertex(Sample sample, Vector3dc origin, double blade, float life, float across) {
        // blade 0 is the base and 1 is the tip. Subtracting the origin keeps the float coordinates
        // small.
        Vector3d position = new Vector3d(sample.base).lerp(sample.tip, blade).sub(origin);
        return new Vertex((float) position.x, (float) position.y, (float) position.z,
                0xff000000 | sample.color, life, across);
    }

    private record Sample(Vector3d base, Vector3d tip, double time, int color) {
    }

    public record Vertex(float x, float y, float z, int color, float life, float across) {
    }
}
