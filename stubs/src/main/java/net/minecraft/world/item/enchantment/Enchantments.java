// Stand-in for the game's enchantment keys.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    /**
     * Only sweeping edge is defined here. The game holds this registry key in
     * Registries.ENCHANTMENT instead.
     */
    public static final ResourceKey<Registry<Enchantment>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("enchantment"));
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("sweeping_edge"));

    private Enchantments() {
    }
}
