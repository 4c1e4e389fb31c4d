/*
 * Widens the field of view with elytra speed: tick eases a per-tick addition toward a speed-based
 * target and keeps the previous value, and adjust interpolates between the two for each frame.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class ElytraFovClient {
    private static float previousAddition;
    private static float addition;

    private ElytraFovClient() {}

    public static void tick(Minecraft client) {
        previousAddition = addition;
        float target = 0.0F;
        if (client.player != null
                && client.player.isFallFlying()
                && RalteTixClientConfig.elytraSpeedFov()) {
            float speed = (float) client.player.getDeltaMovement().length();
            // Speed 0.45 maps to 0 and 1.8 maps to 1; at speed 1.125 smoothstep gives 0.5, so the
            // target is 9 times the strength.
            float normalized = Mth.clamp((speed - 0.45F) / 1.35F, 0.0F, 1.0F);
            float eased = normalized * normalized * (3.0F - 2.0F * normalized);
            target = 18.0F
                    * eased
                    * RalteTixClientConfig.elytraSpeedFovStrength();
        }
        // Closes 24% of the remaining gap each tick.
        addition += (target - addition) * 0.24F;
        // Snap to the target once close so the value settles exactly.
        if (Math.abs(target - addition) < 0.01F) {
            addition = target;
        }
    }

    public static float adjust(float original, float partialTick) {
        if (!RalteTixClientConfig.elytraSpeedFov()) {
            return original;
        }
        return original + Mth.lerp(partialTick, previousAddition, addition);
    }

    public static double adjust(double original, float partialTick) {
        return original + adjust(0.0F, partialTick);
    }
}
