// Stand-in for the game's random source.
package net.minecraft.util;

import java.util.Random;

/**
 * A class over java.util.Random, whereas the game's RandomSource is an interface.
 */
public final class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create() {
        return new RandomSource(System.nanoTime());
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public void setSeed(long seed) {
        this.random.setSeed(seed);
    }

    public double nextDouble() {
        return this.random.nextDouble();
    }

    public float nextFloat() {
        return this.random.nextFloat();
    }

    public int nextInt(int bound) {
        return this.random.nextInt(bound);
    }

    public boolean nextBoolean() {
        return this.random.nextBoolean();
    }

    public double nextGaussian() {
        return this.random.nextGaussian();
    }
}
