/*
 * Exposes a pickup particle's life value and its render state.
 */
package com.raltetix.fabric;

public interface ModernPickupParticleAccess {
    int ralteTix$pickupLife();

    Object ralteTix$pickupRenderState();
}
