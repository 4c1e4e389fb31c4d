/*
 * A setter and getter pair for attaching an item stack to an implementing object and reading it
 * back.
 */
package com.raltetix.fabric;

import net.minecraft.world.item.ItemStack;

public interface BloodItemRenderStateAccess {
    void ralteTix$setBloodStack(ItemStack stack);

    ItemStack ralteTix$getBloodStack();
}
