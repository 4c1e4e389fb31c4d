// Stand-in for the game's render setup: a pipeline, its textures and whether it is lit.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Holds only a pipeline, its named textures and a lightmap flag, built through the builder; the
 * game's render setup carries further settings that this stub drops.
 */
public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, boolean lightmap) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean lightmap;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            this.textures.put(sampler, texture);
            return this;
        }

        public Builder useLightmap() {
            this.lightmap = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this.pipeline, Map.copyOf(this.textures), this.lightmap);
        }
    }
}
