/*
 * Lets code store an ItemStack on the implementing object and read it back.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.world.item.ItemStack;

public interface BloodItemRenderStateAccess {
    void ralteTix$setBloodStack(ItemStack stack);

    ItemStack ralteTix$getBloodStack();
}
