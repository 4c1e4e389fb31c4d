/*
 * Holds eye rendering parameters: sclera and pupil rectangles on an 8 by 8 grid, horizontal and
 * vertical movement factors, and a blink interval range in ticks. The compact constructor bounds
 * each field. write and read serialize the fields in declaration order, so both payloads that
 * embed this record share one wire layout.
 */
package com.raltetix.universal.neoforge.network;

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
        // Width is capped by the space left after the offset, so each rectangle stays inside the
        // grid; for example, x 6 with width 5 gives width 2. The offsets are clamped first because
        // the caps depend on them.
        scleraWidth = clamp(scleraWidth, 1, 8 - scleraX);
        scleraHeight = clamp(scleraHeight, 1, 8 - scleraY);
        pupilX = clamp(pupilX, 0, 7);
        pupilY = clamp(pupilY, 0, 7);
        pupilWidth = clamp(pupilWidth, 1, 8 - pupilX);
        pupilHeight = clamp(pupilHeight, 1, 8 - pupilY);
        // A NaN or infinite movement value falls back to a fixed default rather than to a clamped
        // edge value.
        horizontalMovement = Float.isFinite(horizontalMovement)
            ? clamp(horizontalMovement, 0.0F, 2.0F)
            : 0.72F;
        verticalMovement = Float.isFinite(verticalMovement)
            ? clamp(verticalMovement, 0.0F, 2.0F)
            : 0.55F;
        blinkMinTicks = clamp(blinkMinTicks, 10, 300);
        // This runs after blinkMinTicks is bounded, so the maximum is never below the minimum: min
        // 400 and max 50 become 300 and 300.
        blinkMaxTicks = clamp(blinkMaxTicks, blinkMinTicks, 600);
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        // After the constructor, grid values are between 0 and 8, so one byte each is enough and
        // readUnsignedByte restores them exactly.
        buf.writeByte(scleraX);
        buf.writeByte(scleraY);
        buf.writeByte(scleraWidth);
        buf.writeByte(scleraHeight);
        buf.writeByte(pupilX);
        buf.writeByte(pupilY);
        buf.writeByte(pupilWidth);
        buf.writeByte(pupilHeight);
        buf.writeFloat(horizontalMovement);
        buf.writeFloat(verticalMovement);
        buf.writeVarInt(blinkMinTicks);
        buf.writeVarInt(blinkMaxTicks);
    }

    public static EyeSettingsData read(RegistryFriendlyByteBuf buf) {
        return new EyeSettingsData(
            buf.readBoolean(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(),
            buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(),
            buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt()
        );
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
