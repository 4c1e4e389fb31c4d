/*
 * Classifies a living entity's water movement: riders and gliders are NONE, submerged or swimming
 * entities are SWIMMING, and those in water but off the ground are SURFACE_AIR.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.world.entity.LivingEntity;

public enum WaterMovementState {
    NONE,
    SWIMMING,
    SURFACE_AIR;

    public boolean usesVanillaBodyYaw(boolean sprinting) {
        return this == SWIMMING && sprinting;
    }

    public static WaterMovementState resolve(LivingEntity player) {
        if (player.isPassenger() || player.isFallFlying()) return NONE;
        if (player.isUnderWater() || player.isSwimming()) return SWIMMING;
        if (player.isInWater() && !player.onGround()) return SURFACE_AIR;
        return NONE;
    }
}
