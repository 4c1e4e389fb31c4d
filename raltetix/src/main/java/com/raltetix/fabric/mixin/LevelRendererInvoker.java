/*
 * Exposes the private setSectionDirty method of the level renderer, so callers can mark a section
 * dirty with an immediate flag.
 */
package com.raltetix.fabric.mixin;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelRenderer.class)
public interface LevelRendererInvoker {
    @Invoker("setSectionDirty")
    void ralteTix$setSectionDirtyImmediately(int x, int y, int z, boolean immediate);
}
