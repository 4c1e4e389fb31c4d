/*
 * Exposes addLayer, so other code can attach extra render layers to an existing living entity
 * renderer and get back its boolean result.
 */
package com.raltetix.fabric.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererLayerInvoker {
    @Invoker("addLayer")
    boolean ralteTix$addLayer(RenderLayer<?, ?> layer);
}
