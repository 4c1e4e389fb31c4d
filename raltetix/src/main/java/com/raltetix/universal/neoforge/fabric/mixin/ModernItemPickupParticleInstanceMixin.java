/*
 * Reads pickup scale data when a particle instance is built. @Pseudo and require = 0 let the mod
 * load even when the nested target class or its fromParticle method is absent. At the head of
 * fromParticle, the particle's render state, life and partial tick are passed to
 * captureModernScale.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.ItemPickupAnimationClient;
import com.raltetix.universal.neoforge.fabric.ModernPickupParticleAccess;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.ItemPickupParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.minecraft.client.particle.ItemPickupParticleGroup$ParticleInstance")
abstract class ModernItemPickupParticleInstanceMixin {
    @Inject(
            method = "fromParticle",
            at = @At("HEAD"),
            require = 0)
    private static void ralteTix$capturePickupScale(
            ItemPickupParticle particle,
            Camera camera,
            float partialTick,
            CallbackInfoReturnable<Object> cir) {
        // The cast holds because ModernItemPickupParticleMixin makes ItemPickupParticle implement
        // ModernPickupParticleAccess.
        ModernPickupParticleAccess access = (ModernPickupParticleAccess) particle;
        ItemPickupAnimationClient.captureModernScale(
                access.ralteTix$pickupRenderState(),
                access.ralteTix$pickupLife(),
                partialTick);
    }
}
