package com.raltetix.universal.neoforge.fabric;

/** Internal accessor for a pickup particle's life and render state. */
public interface ModernPickupParticleAccess {
    /**
     * Remaining life of the pickup particle, exposed for rendering.
     */
    int ralteTix$pickupLife();

    Object ralteTix$pickupRenderState();
}
