/*
 * Creates four particle types when the class loads, and register() adds each one to the built-in
 * particle registry under the mod identifier's namespace, with a path such as white_large. The
 * constants exist before registration, but they become registry entries only once register() runs.
 */
package com.raltetix.universal.neoforge;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class RalteTixParticles {
    public static final SimpleParticleType WHITE_LARGE =
            new PublicSimpleParticleType();
    public static final SimpleParticleType WHITE_SMALL =
            new PublicSimpleParticleType();
    public static final SimpleParticleType IMPACT_WAVE =
            new PublicSimpleParticleType();
    public static final SimpleParticleType MINECART_SPARK =
            new PublicSimpleParticleType();

    private RalteTixParticles() {
    }

    public static void register() {
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(RalteTix.MOD_ID, "white_large"),
                WHITE_LARGE);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(RalteTix.MOD_ID, "white_small"),
                WHITE_SMALL);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(RalteTix.MOD_ID, "impact_wave"),
                IMPACT_WAVE);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath(RalteTix.MOD_ID, "minecart_spark"),
                MINECART_SPARK);
    }

    /**
     * Private subclass through which the four instances above are constructed; it passes false as
     * the parent constructor's flag.
     */
    private static final class PublicSimpleParticleType extends SimpleParticleType {
        private PublicSimpleParticleType() {
            super(false);
        }
    }
}
