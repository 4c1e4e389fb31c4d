/*
 * Declares two item tag keys in the vivid_move namespace, for range weapons and for animated
 * tools, to be checked with ItemStack.is; the class holds only constants and cannot be
 * instantiated.
 */
package com.raltetix.universal.neoforge.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class RalteTixTags {
    public static final TagKey<Item> RANGE_WEAPONS = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("vivid_move", "range_weapons")
    );
    public static final TagKey<Item> ANIMATED_TOOLS = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("vivid_move", "animated_tools")
    );

    private RalteTixTags() {
    }
}
