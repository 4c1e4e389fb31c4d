// Stand-in for the game's CPU-side image: real ARGB pixels, read from PNG with the JDK's decoder.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Not an image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getPixel(int x, int y) {
        return this.pixels[y * this.width + x];
    }

    public void setPixel(int x, int y, int argb) {
        this.pixels[y * this.width + x] = argb;
    }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.pixels, 0, this.pixels, 0, Math.min(this.pixels.length, other.pixels.length));
    }

    /**
     * Frees nothing here, unlike the game's image, which releases its native pixel memory on
     * close.
     */
    @Override
    public void close() {
    }
}
