// Stand-in for the game's particle types that the project names.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false) { });

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
