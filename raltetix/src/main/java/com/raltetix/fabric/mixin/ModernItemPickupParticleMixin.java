/*
 * Makes item pickup particles expose their life counter and item render state through
 * ModernPickupParticleAccess, and spawns a pickup plane as each particle finishes construction.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.ItemPickupAnimationClient;
import com.raltetix.fabric.ModernPickupParticleAccess;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ItemPickupParticle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemPickupParticle.class)
abstract class ModernItemPickupParticleMixin implements ModernPickupParticleAccess {
    @Shadow protected int life;
    /**
     * Read through the access interface by the particle-instance hook.
     */
    @Shadow @Final protected EntityRenderState itemRenderState;

    /**
     * Runs at the end of the constructor. The plane sits at the item's x and z and half its
     * bounding box height above its y: an item at y 64.0 with height 0.25 gives a plane at 64.125.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ralteTix$spawnPickupPlane(
            ClientLevel level,
            EntityRenderState itemRenderState,
            Entity target,
            Vec3 targetPosition,
            CallbackInfo callback
    ) {
        ItemPickupAnimationClient.spawnPlane(
                itemRenderState.x,
                itemRenderState.y + itemRenderState.boundingBoxHeight * 0.5D,
                itemRenderState.z
        );
    }

    @Override
    public int ralteTix$pickupLife() {
        // Returns the life field as it stands at the moment of the call.
        return life;
    }

    @Override
    public Object ralteTix$pickupRenderState() {
        // Hands back the particle's own render state object, typed as Object.
        return itemRenderState;
    }
}
