/*
 * A setter and getter pair for storing a blood amount and a player flag on an implementing object.
 */
package com.raltetix.fabric;

public interface BloodRenderStateAccess {
    void ralteTix$setBlood(double blood, boolean player);

    double ralteTix$getBlood();

    boolean ralteTix$isPlayer();
}
