/*
 * Extracts the 8x8 block spanning (8,8) to (15,15) of a skin image and derives colors from it. A
 * face is stored by texture object or by identifier through the capture methods, or read lazily
 * from a DynamicTexture, and pixels() looks it up in that order of preference. colors() samples a
 * pupil region and a white region of the face with the configured read mode, then caches the
 * result per face array. face() returns a copy. Region coordinates lie in the 0 to 7 face space
 * and index the array as y * 8 + x.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class SkinPixelSampler {
    private static final boolean NATIVE_PIXELS_ARE_ARGB = true;
    /**
     * FACES holds texture objects weakly, while FACES_BY_LOCATION keeps its identifier keys
     * strongly. COLOR_CACHE is keyed by the face array itself. Arrays compare by identity, so a
     * new array for the same skin starts with an empty cache.
     */
    private static final Map<Object, int[]> FACES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Identifier, int[]> FACES_BY_LOCATION = Collections.synchronizedMap(new HashMap<>());
    private static final Map<Object, Map<ColorKey, Colors>> COLOR_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private SkinPixelSampler() {
    }

    /**
     * Images smaller than 16x16 are skipped because the sampled block reaches x and y of 15.
     */
    public static void capture(Object texture, NativeImage image) {
        if (image.getWidth() < 16 || image.getHeight() < 16) {
            return;
        }
        int[] pixels = new int[64];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                pixels[y * 8 + x] = readPixelArgb(image, 8 + x, 8 + y);
            }
        }
        FACES.put(texture, pixels);
        COLOR_CACHE.remove(pixels);
    }

    public static void capture(Identifier location, NativeImage image) {
        int[] pixels = readFace(image);
        if (pixels != null) {
            FACES_BY_LOCATION.put(location, pixels);
        }
    }

    private static int[] readFace(NativeImage image) {
        if (image.getWidth() < 16 || image.getHeight() < 16) {
            return null;
        }
        int[] pixels = new int[64];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                pixels[y * 8 + x] = readPixelArgb(image, 8 + x, 8 + y);
            }
        }
        return pixels;
    }

    /**
     * When no face is known, fixed light and dark fallback colors are returned. The pupil is
     * sampled over its whole region, but the white is sampled with the pupil region excluded, so
     * pupil pixels do not pull the white color toward them. The cache key includes the read mode,
     * so changing the mode in the config gives a fresh sample instead of a result computed under
     * the old mode.
     */
    public static Colors colors(Identifier skin, RalteTixClientConfig.EyeRegion white, RalteTixClientConfig.EyeRegion pupil) {
        int[] pixels = pixels(skin);
        if (pixels == null) {
            return new Colors(0xFFF0F0F0, 0xFF303030);
        }
        Map<ColorKey, Colors> textureCache = COLOR_CACHE.computeIfAbsent(pixels, ignored -> new HashMap<>());
        RalteTixClientConfig.EyeTextureReadMode mode = RalteTixClientConfig.eyeTextureReadMode();
        ColorKey key = new ColorKey(white, pupil, mode);
        Colors cached = textureCache.get(key);
        if (cached != null) {
            return cached;
        }

        int pupilColor = sample(pixels, pupil, null, mode, 0xFF303030);
        int whiteColor = sample(pixels, white, pupil, mode, 0xFFF0F0F0);
        Colors colors = new Colors(whiteColor, pupilColor);
        textureCache.put(key, colors);
        return colors;
    }

    public static int[] face(Identifier skin) {
        int[] pixels = pixels(skin);
        if (pixels == null) {
            return null;
        }
        // A copy is returned, so callers cannot change the stored face array.
        int[] argb = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            argb[i] = pixels[i];
        }
        return argb;
    }

    private static int[] pixels(Identifier skin) {
        Object texture = Minecraft.getInstance().getTextureManager().getTexture(skin);
        // Identifier entries take precedence over texture-object entries. A face read from a
        // DynamicTexture is cached under the identifier, so later calls do not read the texture
        // again.
        int[] pixels = FACES_BY_LOCATION.get(skin);
        if (pixels == null) {
            pixels = FACES.get(texture);
        }
        if (pixels == null && texture instanceof DynamicTexture dynamicTexture && dynamicTexture.getPixels() != null) {
            pixels = readFace(dynamicTexture.getPixels());
            if (pixels != null) {
                FACES_BY_LOCATION.put(skin, pixels);
            }
        }
        return pixels;
    }

    static int sample(
            int[] pixels,
            RalteTixClientConfig.EyeRegion region,
            RalteTixClientConfig.EyeRegion excluded,
            RalteTixClientConfig.EyeTextureReadMode mode,
            int fallback
    ) {
        // The switch covers every read mode. Each sampler returns the fallback when no pixel
        // qualifies.
        return switch (mode) {
            case DOMINANT -> dominant(pixels, region, excluded, fallback);
            case CENTER -> center(pixels, region, excluded, fallback);
            case AVERAGE -> average(pixels, region, excluded, fallback);
        };
    }

    /**
     * Averages each ARGB channel separately, using integer division, over all non-excluded pixels,
     * including fully transparent ones. For example, 0xFF000000 and 0xFF0000FF give a blue of
     * (0+255)/2 = 127, so the result is 0xFF00007F.
     */
    private static int average(int[] pixels, RalteTixClientConfig.EyeRegion region, RalteTixClientConfig.EyeRegion excluded, int fallback) {
        long r = 0;
        long g = 0;
        long b = 0;
        long a = 0;
        long count = 0;
        for (int y = region.y(); y < region.y() + region.height(); y++) {
            for (int x = region.x(); x < region.x() + region.width(); x++) {
                if (excluded(excluded, x, y)) {
                    continue;
                }
                int color = pixels[y * 8 + x];
                a += (color >>> 24) & 0xFF;
                r += (color >>> 16) & 0xFF;
                g += (color >>> 8) & 0xFF;
                b += color & 0xFF;
                count++;
            }
        }
        if (count == 0) {
            return fallback;
        }
        return (int) (a / count) << 24
                | (int) (r / count) << 16
                | (int) (g / count) << 8
                | (int) (b / count);
    }

    private static int center(int[] pixels, RalteTixClientConfig.EyeRegion region, RalteTixClientConfig.EyeRegion excluded, int fallback) {
        // For even sizes the center falls between pixels. With x=2 and width=4, centerX is 3.5, so
        // columns 3 and 4 tie. Only a strictly smaller distance replaces the best, so the first of
        // the tied pixels in row-major order wins.
        double centerX = region.x() + (region.width() - 1) * 0.5;
        double centerY = region.y() + (region.height() - 1) * 0.5;
        int best = fallback;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int y = region.y(); y < region.y() + region.height(); y++) {
            for (int x = region.x(); x < region.x() + region.width(); x++) {
                if (excluded(excluded, x, y)) {
                    continue;
                }

                int color = pixels[y * 8 + x];
                // Fully transparent pixels are skipped here and in dominant, unlike in average.
                if ((color >>> 24) == 0) {
                    continue;
                }

                double distance = (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = color;
                }
            }
        }
        return best;
    }

    private static int dominant(int[] pixels, RalteTixClientConfig.EyeRegion region, RalteTixClientConfig.EyeRegion excluded, int fallback) {
        // Counts each exact ARGB value. The best changes only when a count strictly exceeds the
        // best count, so on a tie the color that reached that count first is kept. For example,
        // the sequence A, B, B, A gives B, because B reached 2 first.
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        int best = fallback;
        int bestCount = 0;
        for (int y = region.y(); y < region.y() + region.height(); y++) {
            for (int x = region.x(); x < region.x() + region.width(); x++) {
                if (excluded(excluded, x, y)) {
                    continue;
                }
                int color = pixels[y * 8 + x];
                if ((color >>> 24) == 0) {
                    continue;
                }
                int count = counts.merge(color, 1, Integer::sum);
                if (count > bestCount) {
                    bestCount = count;
                    best = color;
                }
            }
        }
        return best;
    }

    /**
     * Bounds are half-open: a region with x=2 and width=2 excludes columns 2 and 3. A null region
     * excludes nothing.
     */
    private static boolean excluded(RalteTixClientConfig.EyeRegion excluded, int x, int y) {
        return excluded != null
                && x >= excluded.x()
                && x < excluded.x() + excluded.width()
                && y >= excluded.y()
                && y < excluded.y() + excluded.height();
    }

    private static int readPixelArgb(NativeImage image, int x, int y) {
        int color = image.getPixel(x, y);
        return color;
    }

    private record ColorKey(
            RalteTixClientConfig.EyeRegion white,
            RalteTixClientConfig.EyeRegion pupil,
            RalteTixClientConfig.EyeTextureReadMode mode
    ) {
    }

    public record Colors(int sclera, int pupil) {
    }
}
