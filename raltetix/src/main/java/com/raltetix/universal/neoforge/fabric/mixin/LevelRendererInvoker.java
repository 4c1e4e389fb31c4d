/*
 * Exposes LevelRenderer's setSectionDirty through a generated invoker, so other code can mark the
 * section at x, y, z dirty and pass the rebuild-sound flag through.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelRenderer.class)
public interface LevelRendererInvoker {
    @Invoker("setSectionDirty")
    void ralteTix$setSectionDirtyImmediately(int x, int y, int z, boolean playRebuildSound);
}
