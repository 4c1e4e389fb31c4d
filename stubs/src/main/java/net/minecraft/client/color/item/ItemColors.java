// Stand-in for the game's item tints (every item is untinted here).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public class ItemColors {
    public int getColor(ItemStack stack, int tintIndex) {
        return -1;
    }
}
