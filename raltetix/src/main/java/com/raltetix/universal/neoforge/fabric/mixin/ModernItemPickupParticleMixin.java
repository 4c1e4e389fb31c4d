/*
 * Makes ItemPickupParticle implement ModernPickupParticleAccess, exposing its life counter and
 * item render state to other hooks. Once each particle's constructor finishes, a pickup plane is
 * spawned at the item's mid-height.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.ItemPickupAnimationClient;
import com.raltetix.universal.neoforge.fabric.ModernPickupParticleAccess;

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
    @Shadow @Final protected EntityRenderState itemRenderState;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void ralteTix$spawnPickupPlane(
            ClientLevel level,
            EntityRenderState itemRenderState,
            Entity target,
            Vec3 deltaMovement,
            CallbackInfo ci) {
        // Uses the constructor argument, which shadows the field. The plane centre is the state
        // position raised by half the bounding box height: y 70.0 with height 0.25 gives 70.125.
        ItemPickupAnimationClient.spawnPlane(
                itemRenderState.x,
                itemRenderState.y + itemRenderState.boundingBoxHeight * 0.5d,
                itemRenderState.z);
    }

    @Override
    public int ralteTix$pickupLife() {
        // Returns the life counter's value at the moment of the call.
        return life;
    }

    @Override
    public Object ralteTix$pickupRenderState() {
        return itemRenderState;
    }
}
