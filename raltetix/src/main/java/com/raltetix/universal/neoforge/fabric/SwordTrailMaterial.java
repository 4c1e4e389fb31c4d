/*
 * Builds the trail render type: a pipeline derived from the world text snippet with the core text
 * shaders, the default colour target and a GREATER_THAN_OR_EQUAL depth test with depth writes,
 * wrapped in a render setup that binds the given texture to Sampler0 and uses the lightmap.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Builds the dedicated weapon-trail render type from the given trail texture.
 */
public final class SwordTrailMaterial {
    private SwordTrailMaterial() {
    }

    /**
     * Each call builds a new pipeline and render type, so callers should create it once and reuse
     * it.
     */
    public static RenderType create(Identifier texture) {
        RenderPipeline pipeline = RenderPipeline.builder(RenderPipelines.WORLD_TEXT_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("vivid_move",
                        "pipeline/weapon_trail"))
                .withVertexShader("core/text")
                .withFragmentShader("core/text")
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                .build();
        return RenderType.create("vivid_move_weapon_trail", RenderSetup.builder(pipeline)
                .withTexture("Sampler0", texture)
                .useLightmap()
                .createRenderSetup());
    }
}
