// Stand-in for the game's group of item pickup particles: each frame, an instance is made from
// each particle.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;

public class ItemPickupParticleGroup {
    public record ParticleInstance(ItemPickupParticle particle, float partialTick) {
        public static ParticleInstance fromParticle(ItemPickupParticle particle, Camera camera, float partialTick) {
            return new ParticleInstance(particle, partialTick);
        }
    }
}
