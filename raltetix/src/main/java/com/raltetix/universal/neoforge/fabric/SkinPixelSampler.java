/*
 * Copies the 8x8 face block at pixels (8,8) to (15,15) of a skin image into a 64-int row-major
 * ARGB array, stored by texture object or by texture location, and derives sclera and pupil
 * colours from it. colors() finds the face through pixels(), which can also read a DynamicTexture
 * on demand. It then samples the pupil region, and the sclera region minus the pupil, with the
 * configured read mode. Results are cached per face array under both regions and the mode, so a
 * newly captured array starts with an empty cache.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Samples eye sclera and pupil colours from the 8x8 face area of a player's
 * skin texture.
 */
public final class SkinPixelSampler {
    /** Whether pixels read from a NativeImage are already in ARGB channel order. */
    private static final boolean NATIVE_PIXELS_ARE_ARGB = true;

    /**
     * Keyed by texture object with weak keys, so an entry goes once its texture is no longer
     * referenced.
     */
    private static final Map<Object, int[]> FACES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Identifier, int[]> FACES_BY_LOCATION = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by the face array itself; int[] uses identity equality, so each captured array has its
     * own cache.
     */
    private static final Map<Object, Map<ColorKey, Colors>> COLOR_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private SkinPixelSampler() {}

    public static void capture(Object texture, NativeImage image) {
        // The face block ends at pixel 15, so any image smaller than 16x16 is skipped.
        if (image.getWidth() < 16 || image.getHeight() < 16) return;
        int[] pixels = new int[64];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) pixels[y * 8 + x] = readPixelArgb(image, 8 + x, 8 + y);
        }
        FACES.put(texture, pixels);
        COLOR_CACHE.remove(pixels);
    }

    /** Captures the face pixels keyed by texture location. */
    public static void capture(Identifier location, NativeImage image) {
        int[] pixels = readFace(image);
        if (pixels != null) FACES_BY_LOCATION.put(location, pixels);
    }

    private static int[] readFace(NativeImage image) {
        if (image.getWidth() < 16 || image.getHeight() < 16) return null;
        int[] pixels = new int[64];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) pixels[y * 8 + x] = readPixelArgb(image, 8 + x, 8 + y);
        }
        return pixels;
    }

    public static Colors colors(Identifier skin, RalteTixClientConfig.EyeRegion white,
                                RalteTixClientConfig.EyeRegion pupil) {
        int[] pixels = pixels(skin);
        // With no face found, light grey sclera and dark grey pupil defaults are returned and
        // nothing is cached.
        if (pixels == null) return new Colors(0xFFF0F0F0, 0xFF303030);
        Map<ColorKey, Colors> textureCache = COLOR_CACHE.computeIfAbsent(pixels,
            ignored -> new HashMap<>());
        RalteTixClientConfig.EyeTextureReadMode mode = RalteTixClientConfig.eyeTextureReadMode();
        ColorKey key = new ColorKey(white, pupil, mode);
        Colors cached = textureCache.get(key);
        if (cached != null) return cached;
        // The pupil is sampled over its whole region with no exclusion; 0xFF303030 comes back if
        // the region clips to nothing or holds no usable pixel.
        int pupilColor = sample(
            pixels,
            pupil,
            null,
            mode,
            0xFF303030
        );
        // The pupil area is excluded when sampling the sclera.
        int whiteColor = sample(pixels, white, pupil, mode, 0xFFF0F0F0);
        Colors colors = new Colors(whiteColor, pupilColor);
        textureCache.put(key, colors);
        return colors;
    }

    /** Returns a copy, never the live cached array, so consumers cannot mutate it. */
    public static int[] face(Identifier skin) {
        int[] pixels = pixels(skin);
        if (pixels == null) return null;
        int[] argb = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) argb[i] = pixels[i];
        return argb;
    }

    private static int[] pixels(Identifier skin) {
        // Lookup order is the location map, then the texture-object map, then a fresh read of a
        // DynamicTexture's pixels, which is stored under the location so the read happens once.
        Object texture = Minecraft.getInstance().getTextureManager().getTexture(skin);
        int[] pixels = FACES_BY_LOCATION.get(skin);
        if (pixels == null) pixels = FACES.get(texture);
        if (pixels == null && texture instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
            pixels = readFace(dynamic.getPixels());
            if (pixels != null) FACES_BY_LOCATION.put(skin, pixels);
        }
        return pixels;
    }

    static int sample(int[] pixels, RalteTixClientConfig.EyeRegion region,
                      RalteTixClientConfig.EyeRegion excluded,
                      RalteTixClientConfig.EyeTextureReadMode mode, int fallback) {
        return switch (mode) {
            case AVERAGE -> average(pixels, region, excluded, fallback);
            case CENTER -> center(pixels, region, excluded, fallback);
            case DOMINANT -> dominant(pixels, region, excluded, fallback);
        };
    }

    /**
     * Takes the mean of each channel over the clipped region, rounded down by integer division;
     * unlike CENTER and DOMINANT, fully transparent pixels count. Example: 0xFF000000 and
     * 0xFF0000FF give blue (0+255)/2 = 127, so the result is 0xFF00007F.
     */
    private static int average(int[] pixels, RalteTixClientConfig.EyeRegion region,
                               RalteTixClientConfig.EyeRegion excluded, int fallback) {
        long r = 0;
        long g = 0;
        long b = 0;
        long a = 0;
        long count = 0;
        int endY = faceEnd(region.y(), region.height());
        int endX = faceEnd(region.x(), region.width());
        for (int y = faceStart(region.y()); y < endY; y++) {
            for (int x = faceStart(region.x()); x < endX; x++) {
                if (excluded(excluded, x, y)) continue;
                int c = pixels[y * 8 + x];
                a += c >>> 24 & 0xFF;
                r += c >>> 16 & 0xFF;
                g += c >>> 8 & 0xFF;
                b += c & 0xFF;
                count++;
            }
        }
        if (count == 0) return fallback;
        return ((int)(a / count) << 24) | ((int)(r / count) << 16) | ((int)(g / count) << 8) | (int)(b / count);
    }

    private static int center(int[] pixels, RalteTixClientConfig.EyeRegion region,
                              RalteTixClientConfig.EyeRegion excluded, int fallback) {
        // Centre in pixel indices: x=2 with width=2 gives cx=2.5, halfway between columns 2 and 3.
        double cx = region.x() + (region.width() - 1) * 0.5;
        double cy = region.y() + (region.height() - 1) * 0.5;
        int best = fallback;
        double distance = Double.POSITIVE_INFINITY;
        int endY = faceEnd(region.y(), region.height());
        int endX = faceEnd(region.x(), region.width());
        for (int y = faceStart(region.y()); y < endY; y++) {
            for (int x = faceStart(region.x()); x < endX; x++) {
                if (excluded(excluded, x, y)) continue;
                int color = pixels[y * 8 + x];
                // Fully transparent pixels never win; if none remain, the fallback is returned.
                if (color >>> 24 == 0) continue;
                double candidate = (x - cx) * (x - cx) + (y - cy) * (y - cy);
                // The strict comparison keeps the first pixel in row-major order on a tie, so with
                // cx=2.5 column 2 beats column 3.
                if (candidate < distance) {
                    distance = candidate;
                    best = color;
                }
            }
        }
        return best;
    }

    private static int dominant(int[] pixels, RalteTixClientConfig.EyeRegion region,
                                RalteTixClientConfig.EyeRegion excluded, int fallback) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        int best = fallback;
        int bestCount = 0;
        int endY = faceEnd(region.y(), region.height());
        int endX = faceEnd(region.x(), region.width());
        for (int y = faceStart(region.y()); y < endY; y++) {
            for (int x = faceStart(region.x()); x < endX; x++) {
                if (excluded(excluded, x, y)) continue;
                int color = pixels[y * 8 + x];
                if (color >>> 24 == 0) continue;
                int count = counts.merge(color, 1, Integer::sum);
                // Strictly greater means a colour must overtake the leader to replace it: for the
                // sequence A,B,A,B the result is A.
                if (count > bestCount) {
                    bestCount = count;
                    best = color;
                }
            }
        }
        return best;
    }

    /**
     * A null exclusion excludes nothing; bounds are half-open, like the sampled region.
     */
    private static boolean excluded(RalteTixClientConfig.EyeRegion excluded, int x, int y) {
        return excluded != null
            && x >= excluded.x() && x < excluded.x() + excluded.width()
            && y >= excluded.y() && y < excluded.y() + excluded.height();
    }

    /**
     * Clamps the start into 0..8, so a negative origin starts at column 0.
     */
    private static int faceStart(int origin) {
        return Math.max(0, Math.min(8, origin));
    }

    private static int faceEnd(int origin, int size) {
        // Widened to long so origin + size cannot overflow; origin 6 with size 5 ends at 8, and
        // any end below 0 gives an empty range.
        return (int) Math.max(0L, Math.min(8L, (long) origin + size));
    }

    private static int readPixelArgb(NativeImage image, int x, int y) {
        int color = image.getPixel(x, y);
        return NATIVE_PIXELS_ARE_ARGB ? color : (color & 0xFF000000) | ((color & 0x00FF0000) >> 16)
            | (color & 0x0000FF00) | ((color & 0x000000FF) << 16);
    }

    /**
     * Cache key for colors(); record equality combines both regions and the read mode.
     */
    private record ColorKey(RalteTixClientConfig.EyeRegion white,
                            RalteTixClientConfig.EyeRegion pupil,
                            RalteTixClientConfig.EyeTextureReadMode mode) {}

    /**
     * Both colours are packed ARGB ints.
     */
    public record Colors(int sclera, int pupil) {}
}
