/*
 * Exposes LevelExtractor's setSectionDirty so other code can cast the extractor to this interface
 * and call it.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelExtractor.class)
public interface LevelExtractorMiningInvoker {
	/**
	 * The arguments are passed straight through to setSectionDirty.
	 */
	@Invoker("setSectionDirty")
	void ralteTix$setSectionDirtyImmediately(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread);
}
