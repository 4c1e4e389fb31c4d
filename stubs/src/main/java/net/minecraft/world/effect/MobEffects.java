// Stand-in for the game's status effects that the project names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    private static final ResourceKey<Registry<MobEffect>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("mob_effect"));
    /**
     * Never registered, unlike the game's effects in its effect registry.
     */
    public static final Holder<MobEffect> BLINDNESS = new Holder<>(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("blindness")), new MobEffect());

    private MobEffects() {
    }
}
