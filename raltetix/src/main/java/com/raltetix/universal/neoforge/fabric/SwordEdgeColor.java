/*
 * Scans every pixel through the supplied ARGB lookup and keeps the opaque edge pixel nearest the
 * UV point, with white as the fallback colour.
 */
package com.raltetix.universal.neoforge.fabric;

import java.util.function.IntBinaryOperator;

/**
 * Selects the blade-edge colour of a sword texture: the opaque edge pixel
 * closest to the given UV, returned fully opaque.
 */
public final class SwordEdgeColor {
    private SwordEdgeColor() {}

    public static int sample(int width, int height, IntBinaryOperator argb,
                             SwordTrailStyle.UV uv) {
        double best = Double.POSITIVE_INFINITY;
        int selected = 0xFFFFFF;
        // The UV is mapped to pixel-centre coordinates: u=0.5 on a 16-wide texture gives 7.5,
        // between columns 7 and 8.
        double targetX = uv.u() * width - 0.5;
        double targetY = uv.v() * height - 0.5;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb.applyAsInt(x, y);
                if (color >>> 24 == 0) continue;
                // Border pixels count as edges first, so the short-circuit never asks the lookup
                // for coordinates outside the image.
                boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1
                    || argb.applyAsInt(x - 1, y) >>> 24 == 0
                    || argb.applyAsInt(x + 1, y) >>> 24 == 0
                    || argb.applyAsInt(x, y - 1) >>> 24 == 0
                    || argb.applyAsInt(x, y + 1) >>> 24 == 0;
                if (!edge) continue;
                double distance = (x - targetX) * (x - targetX) + (y - targetY) * (y - targetY);
                // The strict comparison keeps the first nearest pixel in row-major order.
                if (distance < best) {
                    best = distance;
                    selected = color & 0xFFFFFF;
                }
            }
        }
        return 0xFF000000 | selected;
    }
}
