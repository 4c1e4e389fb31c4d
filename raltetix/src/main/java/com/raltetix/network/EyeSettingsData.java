/*
 * Holds one player's eye look: sclera and pupil rectangles on an 8-by-8 grid, how far the eyes
 * move each way, and a blink interval range. The compact constructor normalises the values, and
 * read builds through it, so decoded instances meet these bounds too. write and read must keep the
 * same field order and widths.
 */
package com.raltetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record EyeSettingsData(
    boolean enabled,
    int scleraX,
    int scleraY,
    int scleraWidth,
    int scleraHeight,
    int pupilX,
    int pupilY,
    int pupilWidth,
    int pupilHeight,
    float horizontalMovement,
    float verticalMovement,
    int blinkMinTicks,
    int blinkMaxTicks
) {
    public EyeSettingsData {
        scleraX = clamp(scleraX, 0, 7);
        scleraY = clamp(scleraY, 0, 7);
        // Width is capped by the space left after the origin, so the rectangle stays on the grid;
        // an x of 6 allows a width of 1 or 2.
        scleraWidth = clamp(scleraWidth, 1, 8 - scleraX);
        scleraHeight = clamp(scleraHeight, 1, 8 - scleraY);
        pupilX = clamp(pupilX, 0, 7);
        pupilY = clamp(pupilY, 0, 7);
        pupilWidth = clamp(pupilWidth, 1, 8 - pupilX);
        pupilHeight = clamp(pupilHeight, 1, 8 - pupilY);
        // A non-finite movement falls back to a fixed default, not to a clamp bound.
        horizontalMovement = Float.isFinite(horizontalMovement) ? clamp(horizontalMovement, 0.0f, 2.0f) : 0.72f;
        verticalMovement = Float.isFinite(verticalMovement) ? clamp(verticalMovement, 0.0f, 2.0f) : 0.55f;
        blinkMinTicks = clamp(blinkMinTicks, 10, 300);
        // The max is clamped after the min is settled, so it is never below it; a min of 50 with a
        // max of 20 gives a max of 50.
        blinkMaxTicks = clamp(blinkMaxTicks, blinkMinTicks, 600);
    }

    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
        // Grid values fit in one byte because the constructor keeps them within 0..8.
        buffer.writeByte(scleraX);
        buffer.writeByte(scleraY);
        buffer.writeByte(scleraWidth);
        buffer.writeByte(scleraHeight);
        buffer.writeByte(pupilX);
        buffer.writeByte(pupilY);
        buffer.writeByte(pupilWidth);
        buffer.writeByte(pupilHeight);
        buffer.writeFloat(horizontalMovement);
        buffer.writeFloat(verticalMovement);
        buffer.writeVarInt(blinkMinTicks);
        buffer.writeVarInt(blinkMaxTicks);
    }

    public static EyeSettingsData read(RegistryFriendlyByteBuf buffer) {
        return new EyeSettingsData(
            buffer.readBoolean(),
            buffer.readUnsignedByte(),
            buffer.readUnsignedByte(),
            buffer.readUnsignedByte(),
            buffer.readUnsignedByte(),
            buffer.readUnsignedByte(),
            buffer.readUnsignedByte(),
            buffer.readUnsignedByte(),
            buffer.readUnsignedByte(),
            buffer.readFloat(),
            buffer.readFloat(),
            buffer.readVarInt(),
            buffer.readVarInt()
        );
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
