/*
 * Stores a blood value together with a player-model flag on the implementing object; both are set
 * in one call and read separately.
 */
package com.raltetix.universal.neoforge.fabric;

public interface BloodRenderStateAccess {
    void ralteTix$setBlood(double vanillaBlood, boolean playerModel);

    double ralteTix$getBlood();

    boolean ralteTix$isPlayer();
}
