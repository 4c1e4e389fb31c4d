// Stand-in for Fabric API's particle provider registry: a provider factory per particle type.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleType;

public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();
    private final Map<ParticleType<?>, PendingParticleFactory<?>> factories = new LinkedHashMap<>();

    private ParticleProviderRegistry() {
    }

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    public <T extends net.minecraft.core.particles.ParticleOptions> void register(ParticleType<T> type, PendingParticleFactory<T> factory) {
        // Only stored here, never called; Fabric calls it with the type's sprites when particles
        // load.
        this.factories.put(type, factory);
    }

    public Map<ParticleType<?>, PendingParticleFactory<?>> factories() {
        return Map.copyOf(this.factories);
    }

    @FunctionalInterface
    public interface PendingParticleFactory<T extends net.minecraft.core.particles.ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
