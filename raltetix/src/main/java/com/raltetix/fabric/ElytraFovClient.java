/*
 * Adds extra field of view while gliding with an elytra, scaled by speed. tick eases a stored
 * addition toward its target once per client tick. adjust blends the previous and current values
 * by partial tick when the view is built.
 */
package com.raltetix.fabric;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class ElytraFovClient {
    private static float previousAddition;
    private static float addition;

    public static void tick(Minecraft client) {
        previousAddition = addition;
        float target = 0.0F;
        if (client.player != null && client.player.isFallFlying() && RalteTixClientConfig.elytraSpeedFov()) {
            float speed = (float) client.player.getDeltaMovement().length();
            // Speed 0.45 maps to 0 and speed 1.8 maps to 1, followed by a smoothstep; at speed
            // 1.125 both values are 0.5, giving 9 degrees times the strength.
            float normalized = Mth.clamp((speed - 0.45F) / 1.35F, 0.0F, 1.0F);
            float eased = normalized * normalized * (3.0F - 2.0F * normalized);
            target = 18.0F * eased * RalteTixClientConfig.elytraSpeedFovStrength();
        }
        // Closes 24% of the remaining gap each tick and snaps once within 0.01, so the value
        // settles exactly.
        addition += (target - addition) * 0.24F;
        if (Math.abs(target - addition) < 0.01F) {
            addition = target;
        }
    }

    public static float adjust(float originalAdditionalFov, float partialTick) {
        if (!RalteTixClientConfig.elytraSpeedFov()) {
            return originalAdditionalFov;
        }
        return originalAdditionalFov + Mth.lerp(partialTick, previousAddition, addition);
    }

    public static double adjust(double originalAdditionalFov, float partialTick) {
        return originalAdditionalFov + adjust(0.0F, partialTick);
    }

    private ElytraFovClient() {
    }
}
