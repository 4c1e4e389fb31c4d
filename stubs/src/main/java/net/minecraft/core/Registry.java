// Stand-in for the game's registry: ids to values and back, and the tags bound at each data reload.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    private Map<Identifier, Set<T>> tags = Map.of();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Only the id is checked and the registry never freezes; the game's registry also throws
        // on a duplicate value and on any registration after freezing.
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + registry.key.location());
        }
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return this.key;
    }

    public Identifier getKey(T value) {
        return this.byValue.get(value);
    }

    public T getValue(Identifier id) {
        return this.byId.get(id);
    }

    public boolean containsKey(Identifier id) {
        return this.byId.containsKey(id);
    }

    public java.util.Set<Identifier> keySet() {
        return java.util.Collections.unmodifiableSet(this.byId.keySet());
    }

    public boolean isInTag(T value, TagKey<T> tag) {
        return this.tags.getOrDefault(tag.location(), Set.of()).contains(value);
    }

    /** Replaces every tag at once, as a data reload does. */
    public void bindTags(Map<Identifier, Set<T>> tags) {
        this.tags = Map.copyOf(tags);
    }
}
