/*
 * Exposes the private setSectionDirty method of the level extractor, so callers can mark a section
 * dirty with an immediate flag.
 */
package com.raltetix.fabric.mixin;

import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelExtractor.class)
public interface LevelExtractorMiningInvoker {
    @Invoker("setSectionDirty")
    void ralteTix$setSectionDirtyImmediately(int x, int y, int z, boolean immediate);
}
