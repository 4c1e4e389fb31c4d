/*
 * Creates four particle types and binds each in the game's particle registry to an id in the mod's
 * namespace, such as vivid_move:white_large. The objects exist as soon as the class loads, so
 * other code may hold the constants before register runs. Register attaches the ids, and the
 * registry uses those id strings to look the types up by name.
 */
package com.raltetix;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class RalteTixParticles {
    public static final SimpleParticleType WHITE_LARGE = new PublicSimpleParticleType();
    public static final SimpleParticleType WHITE_SMALL = new PublicSimpleParticleType();
    public static final SimpleParticleType IMPACT_WAVE = new PublicSimpleParticleType();
    public static final SimpleParticleType MINECART_SPARK = new PublicSimpleParticleType();

    private RalteTixParticles() {
    }

    public static void register() {
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(RalteTix.MOD_ID, "white_large"), WHITE_LARGE);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(RalteTix.MOD_ID, "white_small"), WHITE_SMALL);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(RalteTix.MOD_ID, "impact_wave"), IMPACT_WAVE);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(RalteTix.MOD_ID, "minecart_spark"), MINECART_SPARK);
    }

    /**
     * Subclass whose only role is to call the inherited constructor with false.
     */
    private static final class PublicSimpleParticleType extends SimpleParticleType {
        private PublicSimpleParticleType() {
            super(false);
        }
    }
}
