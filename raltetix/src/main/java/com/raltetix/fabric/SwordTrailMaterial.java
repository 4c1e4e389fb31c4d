package com.raltetix.fabric;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** Render material for weapon trails. */
public final class SwordTrailMaterial {
    private SwordTrailMaterial() {
    }

    /** The texture controls translucency; the per-vertex color remains the item edge color. */
    public static RenderType create(Identifier texture) {
        // Builds on the world text snippet and reuses the text shaders, giving textured,
        // vertex-colored, lightmapped quads.
        RenderPipeline pipeline = RenderPipeline.builder(RenderPipelines.WORLD_TEXT_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("vivid_move", "pipeline/weapon_trail"))
                .withVertexShader("core/text")
                .withFragmentShader("core/text")
                // Reverse-Z depth test, so the trail does not draw over opaque geometry in front of it.
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                .build();
        // A new RenderType is created on every call. SwordTrailRenderer holds a single static
        // instance.
        return RenderType.create(
                "vivid_move_weapon_trail",
                RenderSetup.builder(pipeline)
                        .withTexture("Sampler0", texture)
                        .useLightmap()
                        .createRenderSetup());
    }
}
