/*
 * Exposes LivingEntityRenderer's addLayer, so code outside the renderer can attach a render layer
 * to an existing renderer; the boolean result is passed back unchanged.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererLayerInvoker {
    @Invoker("addLayer")
    boolean ralteTix$addLayer(RenderLayer<?, ?> layer);
}
