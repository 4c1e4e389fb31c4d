// Stand-in for the game's pipeline snippets that the project names.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet WORLD_TEXT_SNIPPET = new RenderPipeline.Snippet("world_text");

    private RenderPipelines() {
    }
}
