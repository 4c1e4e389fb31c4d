/*
 * Picks an edge color from a texture read through a pixel callback. Among the opaque pixels on the
 * outline, it takes the one nearest a preferred UV point and returns that pixel's RGB with full
 * alpha.
 */
package com.raltetix.fabric;

import java.util.function.IntBinaryOperator;

public final class SwordEdgeColor {
    private SwordEdgeColor() {
    }

    public static int sample(int width, int height, IntBinaryOperator argbAt, SwordTrailStyle.UV preferredUv) {
        int selected = 0x00FFFFFF;
        double bestScore = Double.POSITIVE_INFINITY;
        // UV values map to pixel centers: u=0.5 on a 16-pixel-wide texture gives a targetX of 7.5.
        double targetX = preferredUv.u() * width - 0.5;
        double targetY = preferredUv.v() * height - 0.5;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = argbAt.applyAsInt(x, y);
                if ((argb >>> 24) == 0) {
                    continue;
                }

                // A pixel counts as an edge when it lies on the image border or has a fully
                // transparent neighbour. The border checks come first, so the callback is never
                // asked for coordinates outside the image.
                boolean expandedEdge = x == 0
                        || y == 0
                        || x == width - 1
                        || y == height - 1
                        || (argbAt.applyAsInt(x - 1, y) >>> 24) == 0
                        || (argbAt.applyAsInt(x + 1, y) >>> 24) == 0
                        || (argbAt.applyAsInt(x, y - 1) >>> 24) == 0
                        || (argbAt.applyAsInt(x, y + 1) >>> 24) == 0;
                if (!expandedEdge) {
                    continue;
                }

                double distance = (x - targetX) * (x - targetX)
                        + (y - targetY) * (y - targetY);
                if (distance < bestScore) {
                    bestScore = distance;
                    selected = argb & 0x00FFFFFF;
                }
            }
        }

        // When no opaque edge pixel exists, the result is opaque white, 0xFFFFFFFF. Ties go to the
        // first pixel in row-major order.
        return 0xFF000000 | selected;
    }
}
