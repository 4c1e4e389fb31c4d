/*
 * Item tag keys in the vivid_move namespace, built once as constants so callers test stacks
 * against shared TagKey instances.
 */
package com.raltetix.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class RalteTixTags {
    public static final TagKey<Item> RANGE_WEAPONS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("vivid_move", "range_weapons"));
    public static final TagKey<Item> ANIMATED_TOOLS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("vivid_move", "animated_tools"));

    private RalteTixTags() {}
}
