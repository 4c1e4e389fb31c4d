/*
 * Classifies an entity's water movement, where riding or elytra flight always yields NONE before
 * any water check.
 */
package com.raltetix.fabric;

import net.minecraft.world.entity.LivingEntity;

public enum WaterMovementState {
    NONE,
    SWIMMING,
    SURFACE_AIR;

    /**
     * True only while the entity is swimming and sprinting.
     */
    public boolean usesVanillaBodyYaw(boolean sprinting) {
        return this == SWIMMING && sprinting;
    }

    public static WaterMovementState resolve(LivingEntity player) {
        if (player.isPassenger() || player.isFallFlying()) return NONE;
        if (player.isUnderWater() || player.isSwimming()) return SWIMMING;
        // Being in water while off the ground, though not submerged or swimming, counts as
        // SURFACE_AIR.
        if (player.isInWater() && !player.onGround()) return SURFACE_AIR;
        return NONE;
    }
}
