/*
 * Freezes the client camera at its previous position for a configured number of ticks after start
 * is called. start arms a countdown and anchors it to the last result of position. position runs
 * per camera update and returns the anchor while ticks remain. tick counts down per game tick and
 * releases the anchor at zero. A change of player, level or camera type wipes the shared static
 * state.
 */
package com.raltetix.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

@Environment(EnvType.CLIENT)
public final class CriticalHitCameraStop {
    private static Entity owner;
    private static Object level;
    private static Object perspective;
    private static Vec3 lastPosition;
    private static Vec3 heldPosition;
    private static int remainingTicks;

    private CriticalHitCameraStop() {
    }

    public static void start(AbstractClientPlayer player) {
        Minecraft client = Minecraft.getInstance();
        // Acts only when the option is on and the player is both player and getCameraEntity().
        if (!RalteTixClientConfig.criticalFreeze() || player != client.player
                || client.getCameraEntity() != player) {
            return;
        }

        // A hit under a different owner, level or perspective discards stale state before arming.
        if (owner != player || level != client.level
                || perspective != client.options.getCameraType()) {
            reset();
        }

        // Only a fresh freeze takes a new anchor; an ongoing one keeps its point.
        if (remainingTicks == 0) {
            heldPosition = lastPosition;
        }
        // A later hit can extend the remaining freeze but never shorten it.
        remainingTicks = Math.max(remainingTicks, RalteTixClientConfig.criticalFreezeTicks());
    }

    public static void tick() {
        if (remainingTicks > 0 && --remainingTicks == 0) {
            heldPosition = null;
        }
    }

    public static Vec3 position(Entity entity, Vec3 current) {
        Minecraft client = Minecraft.getInstance();
        Object cameraType = client.options.getCameraType();
        if (entity != client.player || entity != client.getCameraEntity()) {
            reset();
            return current;
        }

        if (owner != entity || level != client.level || perspective != cameraType) {
            // A countdown with no owner was armed by start just after its own reset, so it
            // survives this reset.
            boolean pending = owner == null && remainingTicks > 0;
            int ticks = remainingTicks;
            reset();
            owner = entity;
            level = client.level;
            perspective = cameraType;
            if (pending) {
                remainingTicks = ticks;
            }
        }

        // Turning the option off mid-freeze releases the camera at once.
        if (!RalteTixClientConfig.criticalFreeze()) {
            remainingTicks = 0;
            heldPosition = null;
        }

        if (remainingTicks > 0) {
            // If start found no earlier position, the first frame of the freeze becomes the
            // anchor.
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
