/*
 * Builds blood-stained and holed copies of textures for bodies, held items and worn armour,
 * registers each copy as a dynamic texture and remembers its identifier. The public entry points
 * turn config toggles and item state into a blood amount and a hole amount. texture() rounds both
 * up to whole percent buckets and looks them up in CACHE. On a miss it loads the source pixels,
 * runs applyBlood and then applyArmorHoles on a copy, and registers the result. Both passes rank
 * opaque pixels by value noise seeded from the source identifier's hash, so equal inputs always
 * produce the same pattern.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

public final class BloodiedTextureCache {
    /**
     * Chooses the channel layout used by red(), blue() and color(): with true, red is read from
     * bits 16–23 and blue from bits 0–7.
     */
    private static final boolean NATIVE_PIXELS_ARE_ARGB = true;
    /**
     * Amounts are quantised into buckets 0..100, so each source, type and config signature can
     * hold at most 101 × 101 variants.
     */
    private static final int MAX_BUCKET = 100;
    private static final double MAX_BLOOD_COVERAGE = 0.90D;
    private static final double MAX_HOLE_COVERAGE = 0.15D;
    /**
     * Hole coverage used only when the hole amount reaches bucket 100, instead of
     * MAX_HOLE_COVERAGE.
     */
    private static final double BROKEN_ARMOR_HOLE_COVERAGE = 0.38D;
    /**
     * Durability fraction below which armorHoleDamage switches from the linear rule to the steep
     * curve.
     */
    private static final double LOW_DURABILITY_THRESHOLD = 0.20D;
    private static final int BLOOD_RED = 106;
    private static final int BLOOD_GREEN = 10;
    private static final int BLOOD_BLUE = 7;
    private static final int HOLE_EDGE_RED = 232;
    private static final int HOLE_EDGE_GREEN = 230;
    private static final int HOLE_EDGE_BLUE = 218;
    /**
     * Maps each quantised request to its registered texture; this private map is only ever added
     * to.
     */
    private static final Map<Key, Identifier> CACHE = new HashMap<>();

    private BloodiedTextureCache() {
    }

    /**
     * Body stains never get holes, and no config toggle other than the global one in texture() is
     * checked here.
     */
    public static Identifier body(Identifier sourceTexture, double blood, float strength) {
        return texture(sourceTexture, null, blood * strength, 0.0D, "body");
    }

    public static Identifier item(Identifier sourceTexture, ItemStack stack) {
        if (!RalteTixClientConfig.itemBlood()) {
            return sourceTexture;
        }
        double blood = BloodVisualState.stackBlood(stack) * RalteTixClientConfig.itemBloodStrength();
        return texture(sourceTexture, stack, blood, 0.0D, "item");
    }

    /**
     * Each effect is zeroed when its toggle is off; if both end up zero, texture() returns the
     * source unchanged.
     */
    public static Identifier equipment(Identifier sourceTexture, ItemStack stack) {
        double blood = RalteTixClientConfig.armorBlood()
                ? BloodVisualState.stackBlood(stack) * RalteTixClientConfig.armorBloodStrength()
                : 0.0D;
        double holeDamage = RalteTixClientConfig.armorBreaking()
                ? armorHoleDamage(stack) * RalteTixClientConfig.armorBreakingStrength()
                : 0.0D;
        return texture(sourceTexture, stack, blood, holeDamage, "equipment");
    }

    public static boolean shouldUseItemTexture(ItemStack stack) {
        return RalteTixClientConfig.itemBlood()
                && BloodVisualState.isWeaponLike(stack)
                && BloodVisualState.stackBlood(stack) > 0.0D;
    }

    /**
     * Any durability loss at all is enough to switch textures, because this checks armorDamage
     * rather than the bucketed hole amount.
     */
    public static boolean shouldUseEquipmentTexture(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !BloodVisualState.isArmor(stack)) {
            return false;
        }
        boolean hasVisibleStain = RalteTixClientConfig.armorBlood() && BloodVisualState.stackBlood(stack) > 0.0D;
        boolean hasArmorHole = RalteTixClientConfig.armorBreaking() && armorDamage(stack) > 0.0D;
        return hasVisibleStain || hasArmorHole;
    }

    /**
     * Returns the source identifier unchanged when visuals are off, when both amounts are zero, or
     * when the source pixels cannot be loaded.
     */
    private static Identifier texture(Identifier sourceTexture, ItemStack stack, double blood, double holeDamage, String type) {
        if (!RalteTixClientConfig.bloodVisuals() || (blood <= 0.0D && holeDamage <= 0.0D)) {
            return sourceTexture;
        }
        // Boosts blood by 12% before bucketing, e.g. 0.5 becomes 0.56, giving bucket 56.
        blood = Math.min(1.0D, blood * 1.12D);
        int bloodBucket = bucket(blood);
        int damageBucket = bucket(Math.min(1.0D, holeDamage));
        // The config signature is part of the key, so changing settings creates new entries while
        // the old ones stay in the map.
        Key key = new Key(sourceTexture, bloodBucket, damageBucket, RalteTixClientConfig.bloodVisualSignature(), type);
        Identifier cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        // try-with-resources closes only the loaded source; the copy is handed to the
        // DynamicTexture and is not closed here.
        try (NativeImage source = loadSource(sourceTexture)) {
            if (source == null) {
                return sourceTexture;
            }
            NativeImage copy = new NativeImage(source.getWidth(), source.getHeight(), false);
            copy.copyFrom(source);
            // Seeding from the identifier's hash keeps each texture's pattern stable across calls
            // and sessions.
            int seed = sourceTexture.toString().hashCode();
            if (bloodBucket > 0) {
                applyBlood(copy, bloodBucket / 100.0D, seed);
            }
            if (damageBucket > 0) {
                // XOR-ing the seed gives the hole pass a different noise field from the blood
                // pass.
                applyArmorHoles(copy, damageBucket / 100.0D, seed ^ 0x6c39);
            }
            // For minecraft:textures/item/iron_sword.png, type item and buckets 56 and 0, the path
            // is dynamic/blood/minecraft/textures/item/iron_sword.png/item/<signature>/56_0.
            Identifier target = Identifier.tryBuild(
                    "vivid_move",
                    "dynamic/blood/" + sanitize(sourceTexture) + "/" + type + "/" + RalteTixClientConfig.bloodVisualSignature() + "/" + bloodBucket + "_" + damageBucket
            );
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.getTextureManager().register(target, new DynamicTexture(() -> "vivid_move/blood", copy));
            CACHE.put(key, target);
            return target;
        } catch (IOException ignored) {
            return sourceTexture;
        }
    }

    /**
     * Tries the resource pack file first, then falls back to a pixel copy of an already registered
     * DynamicTexture; it returns null if neither exists, and the caller owns and must close the
     * result.
     */
    private static NativeImage loadSource(Identifier texture) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        Identifier resourceTexture = toTextureResource(texture);
        Optional<Resource> resource = minecraft.getResourceManager().getResource(resourceTexture);
        if (resource.isPresent()) {
            try (InputStream input = resource.get().open()) {
                return NativeImage.read(input);
            }
        }
        AbstractTexture loaded = minecraft.getTextureManager().getTexture(texture);
        if (loaded instanceof DynamicTexture dynamicTexture && dynamicTexture.getPixels() != null) {
            NativeImage copy = new NativeImage(dynamicTexture.getPixels().getWidth(), dynamicTexture.getPixels().getHeight(), false);
            copy.copyFrom(dynamicTexture.getPixels());
            return copy;
        }
        return null;
    }

    private static void applyBlood(NativeImage image, double amount, int seed) {
        int width = image.getWidth();
        int height = image.getHeight();
        double[] scores = new double[width * height];
        int visible = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int pixel = pixel(image, x, y);
                // Transparent pixels get negative infinity, so they sort below every real score
                // and are never chosen.
                if (alpha(pixel) == 0) {
                    scores[index] = Double.NEGATIVE_INFINITY;
                    continue;
                }
                visible++;
                scores[index] = bloodScore(x, y, width, height, seed);
            }
        }
        // Maps bucket fraction 0..1 onto 0..0.9 of the opaque pixels, e.g. 2000 opaque pixels at
        // 0.56 gives 0.504, so 1008 pixels are stained.
        amount = Math.min(MAX_BLOOD_COVERAGE, amount * MAX_BLOOD_COVERAGE);
        double adjustedAmount = amount;
        int targetPixels = (int) Math.round(visible * adjustedAmount);
        if (targetPixels <= 0) {
            return;
        }

        double[] sorted = Arrays.copyOf(scores, scores.length);
        Arrays.sort(sorted);
        // The threshold is the targetPixels-th highest score; ties at the threshold can stain a
        // few more pixels than the target.
        double threshold = sorted[Math.max(0, sorted.length - targetPixels)];
        double max = sorted[sorted.length - 1];
        // The small floor avoids dividing by zero when every selected score is equal.
        double range = Math.max(0.000001D, max - threshold);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                double score = scores[index];
                if (score < threshold) {
                    continue;
                }
                int pixel = pixel(image, x, y);
                int alpha = alpha(pixel);
                if (alpha == 0) {
                    continue;
                }
                double local = fade(Math.max(0.0D, Math.min(1.0D, (score - threshold) / range)));
                double broken = smoothNoise(x * 0.247D, y * 0.247D, seed ^ 0x4f11);
                // Pixels just above the threshold get little tint and the highest scores the most,
                // broken up by extra noise: the range runs from about 0.033 (local 0, broken 0) to
                // 0.789 (local 1, broken 1).
                double intensity = (0.04D + local * 0.64D) * (0.72D + broken * 0.28D) * 1.16D;
                intensity = Math.min(MAX_BLOOD_COVERAGE, intensity);
                int red = blend(red(pixel), BLOOD_RED, intensity);
                int green = blend(green(pixel), BLOOD_GREEN, intensity);
                int blue = blend(blue(pixel), BLOOD_BLUE, intensity);
                // Alpha is kept as it was, so only the colour shifts toward dark red.
                setPixel(image, x, y, color(alpha, red, green, blue));
            }
        }
    }

    private static void applyArmorHoles(NativeImage image, double damage, int seed) {
        int width = image.getWidth();
        int height = image.getHeight();
        double[] scores = new double[width * height];
        int visible = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int pixel = pixel(image, x, y);
                if (alpha(pixel) == 0) {
                    scores[index] = Double.NEGATIVE_INFINITY;
                    continue;
                }
                visible++;
                scores[index] = holeScore(x, y, seed);
            }
        }
        // Because damage is bucket/100, only bucket 100 counts as broken armour.
        boolean brokenArmor = damage >= 0.999D;
        double maxCoverage = brokenArmor ? BROKEN_ARMOR_HOLE_COVERAGE : MAX_HOLE_COVERAGE;
        // E.g. 1000 opaque pixels at damage 0.5 gives min(0.15, 0.075), so 75 holes; broken armour
        // gives 380.
        int targetHoles = (int) Math.round(visible * Math.min(maxCoverage, damage * maxCoverage));
        if (targetHoles <= 0) {
            return;
        }
        boolean[] hole = distributedHoles(image, scores, targetHoles, seed);
        if (brokenArmor) {
            // Only broken armour, with its larger coverage, has its hole mask thinned so the
            // remaining pieces stay joined.
            preserveConnections(image, hole);
        }

        // Colours are read from this snapshot while the image is rewritten in place.
        int[] fill = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                fill[y * width + x] = pixel(image, x, y);
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                if (hole[index]) {
                    setPixel(image, x, y, 0);
                    continue;
                }
                int pixel = fill[index];
                int alpha = alpha(pixel);
                // Opaque pixels with a hole among their 8 neighbours are lightened by 7–13% toward
                // the pale edge colour, giving the holes a worn rim.
                if (alpha == 0 || !touchesHole(hole, width, height, x, y)) {
                    continue;
                }
                double amount = 0.07D + smoothNoise(x * 0.35D, y * 0.35D, seed ^ 0x2a91) * 0.06D;
                int red = blend(red(pixel), HOLE_EDGE_RED, amount);
                int green = blend(green(pixel), HOLE_EDGE_GREEN, amount);
                int blue = blend(blue(pixel), HOLE_EDGE_BLUE, amount);
                setPixel(image, x, y, color(alpha, red, green, blue));
            }
        }
    }

    /**
     * Splits the image into a grid of up to 5×5 cells, each roughly 8 pixels or more (e.g. 16×16
     * gives 2×2). It hands each cell a share of targetHoles in proportion to its opaque pixels,
     * then picks holes within each cell by top score, so holes spread across the image instead of
     * gathering in one noise peak.
     */
    private static boolean[] distributedHoles(NativeImage image, double[] scores, int targetHoles, int seed) {
        int width = image.getWidth();
        int height = image.getHeight();
        int columns = Math.min(5, Math.max(1, width / 8));
        int rows = Math.min(5, Math.max(1, height / 8));
        int cells = columns * rows;
        int[] counts = new int[cells];
        double[] best = new double[cells];
        Arrays.fill(best, Double.NEGATIVE_INFINITY);
        int visible = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (alpha(pixel(image, x, y)) == 0) {
                    continue;
                }
                int cell = tile(x, y, width, height, columns, rows);
                counts[cell]++;
                visible++;
                best[cell] = Math.max(best[cell], scores[y * width + x]);
            }
        }
        boolean[] hole = new boolean[width * height];
        if (visible == 0) {
            return hole;
        }

        int[] quota = new int[cells];
        double[] remainder = new double[cells];
        int assigned = 0;
        for (int cell = 0; cell < cells; cell++) {
            // E.g. 75 holes with 300 of 1000 opaque pixels in a cell gives exact 22.5, so quota 22
            // and remainder 0.5.
            double exact = targetHoles * (counts[cell] / (double) visible);
            quota[cell] = Math.min(counts[cell], (int) Math.floor(exact));
            remainder[cell] = exact - quota[cell];
            assigned += quota[cell];
        }

        // Leftover holes go one at a time to the cell with the largest remainder, nudged by that
        // cell's best score and a little per-cell noise; full cells are skipped, and the loop
        // stops once every cell is full.
        while (assigned < targetHoles) {
            int selected = -1;
            double selectedScore = Double.NEGATIVE_INFINITY;
            for (int cell = 0; cell < cells; cell++) {
                if (quota[cell] >= counts[cell]) {
                    continue;
                }
                double score = remainder[cell] + best[cell] * 0.08D + smoothNoise(cell * 1.7D, 0.0D, seed ^ 0x7a31) * 0.02D;
                if (score > selectedScore) {
                    selectedScore = score;
                    selected = cell;
                }
            }
            if (selected < 0) {
                break;
            }
            quota[selected]++;
            // Clearing the remainder keeps a cell from taking a second extra hole before the
            // others have had theirs.
            remainder[selected] = 0.0D;
            assigned++;
        }

        for (int cell = 0; cell < cells; cell++) {
            markTile(image, scores, hole, columns, rows, cell, quota[cell]);
        }
        return hole;
    }

    /**
     * Cell bounds use integer division, so the last column and row take any leftover pixels. The
     * quota highest-scoring opaque pixels in the cell become holes, and ties at the threshold may
     * add more.
     */
    private static void markTile(NativeImage image, double[] scores, boolean[] hole, int columns, int rows, int cell, int quota) {
        if (quota <= 0) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int column = cell % columns;
        int row = cell / columns;
        int startX = column * width / columns;
        int endX = (column + 1) * width / columns;
        int startY = row * height / rows;
        int endY = (row + 1) * height / rows;
        double[] local = new double[Math.max(1, (endX - startX) * (endY - startY))];
        int count = 0;
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                if (alpha(pixel(image, x, y)) > 0) {
                    local[count++] = scores[y * width + x];
                }
            }
        }
        if (count == 0) {
            return;
        }
        Arrays.sort(local, 0, count);
        double threshold = local[Math.max(0, count - Math.min(quota, count))];
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                int index = y * width + x;
                if (alpha(pixel(image, x, y)) > 0 && scores[index] >= threshold) {
                    hole[index] = true;
                }
            }
        }
    }

    /**
     * Decisions read from an untouched copy, so restoring one pixel never changes the test for the
     * ones after it. A hole pixel is restored when its visible neighbours form two or more
     * separate runs, which keeps thin bridges between opaque regions intact.
     */
    private static void preserveConnections(NativeImage image, boolean[] hole) {
        int width = image.getWidth();
        int height = image.getHeight();
        boolean[] source = Arrays.copyOf(hole, hole.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                if (source[index] && visibleNeighborGroups(image, source, x, y) >= 2) {
                    hole[index] = false;
                }
            }
        }
    }

    /**
     * Walks the 8 neighbours clockwise from top-left and counts runs of visible pixels, starting a
     * run where a visible neighbour follows a hidden one, with wrap-around. For example, visible
     * only above and below gives 2. All eight visible gives 0, because no run has a start, and one
     * or no visible neighbour also returns 0.
     */
    private static int visibleNeighborGroups(NativeImage image, boolean[] hole, int x, int y) {
        boolean[] visible = new boolean[8];
        int[][] offsets = {
                {-1, -1}, {0, -1}, {1, -1}, {1, 0},
                {1, 1}, {0, 1}, {-1, 1}, {-1, 0}
        };
        for (int i = 0; i < offsets.length; i++) {
            visible[i] = visible(image, hole, x + offsets[i][0], y + offsets[i][1]);
        }
        int visibleCount = 0;
        int groups = 0;
        for (int i = 0; i < visible.length; i++) {
            if (visible[i]) {
                visibleCount++;
            }
            if (visible[i] && !visible[(i + visible.length - 1) % visible.length]) {
                groups++;
            }
        }
        return visibleCount <= 1 ? 0 : groups;
    }

    /**
     * Pixels outside the image count as not visible.
     */
    private static boolean visible(NativeImage image, boolean[] hole, int x, int y) {
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
            return false;
        }
        int index = y * image.getWidth() + x;
        return !hole[index] && alpha(pixel(image, x, y)) > 0;
    }

    private static boolean touchesHole(boolean[] hole, int width, int height, int x, int y) {
        for (int oy = -1; oy <= 1; oy++) {
            for (int ox = -1; ox <= 1; ox++) {
                int sx = x + ox;
                int sy = y + oy;
                if ((ox != 0 || oy != 0) && sx >= 0 && sy >= 0 && sx < width && sy < height && hole[sy * width + sx]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A weighted sum of four noise scales, a band peaking near 58% of the height, and a slight
     * bias toward the horizontal centre. The weights sum to 1, so the score stays within 0..1.
     */
    private static double bloodScore(int x, int y, int width, int height, int seed) {
        double u = x / Math.max(1.0D, width - 1.0D);
        double v = y / Math.max(1.0D, height - 1.0D);
        double broad = smoothNoise(x * 0.0975D, y * 0.0975D, seed);
        double medium = smoothNoise(x * 0.245D + 17.0D, y * 0.245D - 9.0D, seed ^ 0x55aa);
        double fine = smoothNoise(x * 0.65D - 21.0D, y * 0.65D + 4.0D, seed ^ 0x7b2d);
        double splatter = smoothNoise(x * 1.367D + 3.0D, y * 1.367D - 19.0D, seed ^ 0x346d);
        double drip = 1.0D - Math.abs((v + smoothNoise(x * 0.065D, 0.0D, seed ^ 0x31c3) * 0.35D) - 0.58D);
        double sideBias = 1.0D - Math.abs(u - 0.5D) * 0.45D;

        return broad * 0.24D + medium * 0.28D + fine * 0.24D + splatter * 0.18D + drip * 0.04D + sideBias * 0.02D;
    }

    /**
     * Uses lower frequencies than bloodScore, so holes come out as larger blobs; the last term
     * adds grain in 2×2 pixel blocks, and the weights sum to 1.
     */
    private static double holeScore(int x, int y, int seed) {
        double broad = smoothNoise(x * 0.019D - 4.0D, y * 0.019D + 6.0D, seed ^ 0x0d31);
        double medium = smoothNoise(x * 0.034D, y * 0.034D, seed);
        double jagged = smoothNoise(x * 0.072D + 13.0D, y * 0.072D - 7.0D, seed ^ 0x51e7);
        double noise = randomUnit(java.lang.Math.floorDiv(x, 2), java.lang.Math.floorDiv(y, 2), seed ^ 0x19b3);
        return broad * 0.48D + medium * 0.34D + jagged * 0.10D + noise * 0.08D;
    }

    /**
     * Value noise: hashes the four surrounding lattice corners and interpolates them with
     * fade-eased weights, returning a value in 0..1.
     */
    private static double smoothNoise(double x, double y, int seed) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        double tx = x - x0;
        double ty = y - y0;
        double sx = fade(tx);
        double sy = fade(ty);
        double v00 = randomUnit(x0, y0, seed);
        double v10 = randomUnit(x0 + 1, y0, seed);
        double v01 = randomUnit(x0, y0 + 1, seed);
        double v11 = randomUnit(x0 + 1, y0 + 1, seed);
        return lerp(lerp(v00, v10, sx), lerp(v01, v11, sx), sy);
    }

    private static double randomUnit(int x, int y, int seed) {
        // The int multiplications are meant to wrap on overflow, scrambling the coordinates before
        // the shift-xor mixing.
        int value = x * 73_428_767 ^ y * 912_931 ^ seed * 42_349;
        value ^= value >>> 13;
        value *= 1_274_126_177;
        value ^= value >>> 16;
        // Keeps the low 16 bits, so the result runs from 0 to 1 inclusive.
        return (value & 0xFFFF) / 65535.0D;
    }

    /**
     * Computes 6t⁵ − 15t⁴ + 10t³, which maps 0, 0.5 and 1 to themselves with zero slope at both
     * ends.
     */
    private static double fade(double value) {
        return value * value * value * (value * (value * 6.0D - 15.0D) + 10.0D);
    }

    private static double lerp(double a, double b, double amount) {
        return a + (b - a) * amount;
    }

    /**
     * Clamps amount to 0..1; e.g. base 200, target 106 and amount 0.5 gives 153.
     */
    private static int blend(int base, int target, double amount) {
        return (int) Math.round(base + (target - base) * Math.max(0.0D, Math.min(1.0D, amount)));
    }

    /**
     * Rounds up, so any positive value gets at least bucket 1 (e.g. 0.004 gives 1, 0.561 gives
     * 57), and values above 1 are capped at 100.
     */
    private static int bucket(double value) {
        if (value <= 0.0D) {
            return 0;
        }
        return Math.max(1, Math.min(MAX_BUCKET, (int) Math.ceil(value * MAX_BUCKET)));
    }

    /**
     * Fraction of durability used, from 0 to 1; 0 for null, undamageable or zero-max stacks.
     */
    private static double armorDamage(ItemStack stack) {
        if (stack == null || !stack.isDamageableItem() || stack.getMaxDamage() <= 0) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, stack.getDamageValue() / (double) stack.getMaxDamage()));
    }

    /**
     * Above 20% durability, hole damage is 58% of wear, e.g. 0.5 damage gives 0.29. Below that it
     * jumps to at least 0.46 and rises steeply: durability 0.1 gives 0.46 + 0.5^0.42 × 0.54 ≈
     * 0.864, and durability 0 gives 1.0, which is bucket 100 and broken armour.
     */
    private static double armorHoleDamage(ItemStack stack) {
        double damage = armorDamage(stack);
        double durability = 1.0D - damage;
        if (durability >= LOW_DURABILITY_THRESHOLD) {
            return damage * 0.58D;
        }
        double depletion = 1.0D - durability / LOW_DURABILITY_THRESHOLD;
        double lowDurabilityDamage = 0.46D + Math.pow(depletion, 0.42D) * 0.54D;
        return Math.max(damage * 0.58D, lowDurabilityDamage);
    }

    private static int pixel(NativeImage image, int x, int y) {
        return image.getPixel(x, y);
    }

    private static void setPixel(NativeImage image, int x, int y, int pixel) {
        image.setPixel(x, y, pixel);
    }

    /**
     * Alpha is the top byte in both channel layouts.
     */
    private static int alpha(int color) {
        return (color >>> 24) & 0xFF;
    }

    private static int red(int color) {
        return (color >>> (NATIVE_PIXELS_ARE_ARGB ? 16 : 0)) & 0xFF;
    }

    private static int green(int color) {
        return (color >>> 8) & 0xFF;
    }

    private static int blue(int color) {
        return (color >>> (NATIVE_PIXELS_ARE_ARGB ? 0 : 16)) & 0xFF;
    }

    private static int color(int alpha, int red, int green, int blue) {
        if (NATIVE_PIXELS_ARE_ARGB) {
            return alpha << 24 | red << 16 | green << 8 | blue;
        }
        return alpha << 24 | blue << 16 | green << 8 | red;
    }

    /**
     * Turns a short id into a resource file path, e.g. minecraft:item/iron_sword becomes
     * minecraft:textures/item/iron_sword.png; full texture paths pass through unchanged.
     */
    private static Identifier toTextureResource(Identifier texture) {
        String path = texture.getPath();
        if (path.startsWith("textures/") && path.endsWith(".png")) {
            return texture;
        }
        return Identifier.tryBuild(texture.getNamespace(), "textures/" + path + ".png");
    }

    private static String sanitize(Identifier texture) {
        // The namespace becomes a leading path segment, and any character outside letters, digits,
        // underscore, dot, slash and hyphen becomes an underscore.
        return (texture.getNamespace() + "/" + texture.getPath()).replaceAll("[^a-zA-Z0-9_./-]", "_");
    }

    /**
     * Maps a pixel to its grid cell in row-major order, clamping so the right and bottom edges
     * stay in the last column and row.
     */
    private static int tile(int x, int y, int width, int height, int columns, int rows) {
        int column = Math.min(columns - 1, x * columns / Math.max(1, width));
        int row = Math.min(rows - 1, y * rows / Math.max(1, height));
        return row * columns + column;
    }

    /**
     * Record equality covers all five parts, so a change to any one of them misses the cache.
     */
    private record Key(Identifier source, int blood, int holes, int config, String type) {
    }
}
