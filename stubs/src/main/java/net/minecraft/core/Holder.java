// Stand-in for the game's registry holder: a value with its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public record Holder<T>(ResourceKey<T> key, T value, Registry<T> registry) {
    public Holder(ResourceKey<T> key, T value) {
        this(key, value, null);
    }

    public boolean is(ResourceKey<T> other) {
        return this.key.equals(other);
    }

    public boolean is(TagKey<T> tag) {
        return this.registry != null && this.registry.isInTag(this.value, tag);
    }
}
