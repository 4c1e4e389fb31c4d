package com.raltetix.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Holds the returned position for a number of ticks after start(). The state belongs to one owner,
 * level and perspective, and any change to these resets it.
 */
@Environment(EnvType.CLIENT)
public final class CriticalHitCameraStop {
    private static class_1297 owner;
    private static Object level;
    private static Object perspective;
    private static class_243 lastPosition;
    private static class_243 heldPosition;
    private static int remainingTicks;

    private CriticalHitCameraStop() {
    }

    public static void start(class_742 player) {
        class_310 client = class_310.method_1551();
        // Acts only when the option is on and the player is both field_1724 and method_1560().
        if (!RalteTixClientConfig.criticalFreeze() || player != client.field_1724
                || client.method_1560() != player) {
            return;
        }

        if (owner != player || level != client.field_1687
                || perspective != client.field_1690.method_31044()) {
            reset();
        }

        // A new freeze holds the last position that position() returned. If that is null, the next
        // position() call holds its current value instead.
        if (remainingTicks == 0) {
            heldPosition = lastPosition;
        }
        // A repeated start() never shortens a freeze that is still running.
        remainingTicks = Math.max(remainingTicks, RalteTixClientConfig.criticalFreezeTicks());
    }

    public static void tick() {
        if (remainingTicks > 0 && --remainingTicks == 0) {
            heldPosition = null;
        }
    }

    public static class_243 position(class_1297 entity, class_243 current) {
        class_310 client = class_310.method_1551();
        Object cameraType = client.field_1690.method_31044();
        if (entity != client.field_1724 || entity != client.method_1560()) {
            reset();
            return current;
        }

        if (owner != entity || level != client.field_1687 || perspective != cameraType) {
            // A start() that ran before position() took ownership (owner null) keeps its tick
            // count across this reset. Any other change of owner, level or perspective drops it.
            boolean pending = owner == null && remainingTicks > 0;
            int ticks = remainingTicks;
            reset();
            owner = entity;
            level = client.field_1687;
            perspective = cameraType;
            if (pending) {
                remainingTicks = ticks;
            }
        }

        // Turning the option off ends a running freeze at once.
        if (!RalteTixClientConfig.criticalFreeze()) {
            remainingTicks = 0;
            heldPosition = null;
        }

        if (remainingTicks > 0) {
            if (heldPosition == null) {
                heldPosition = current;
            }
            lastPosition = heldPosition;
            return heldPosition;
        }

        lastPosition = current;
        return current;
    }

    public static void reset() {
        owner = null;
        level = null;
        perspective = null;
        lastPosition = null;
        heldPosition = null;
        remainingTicks = 0;
    }
}
