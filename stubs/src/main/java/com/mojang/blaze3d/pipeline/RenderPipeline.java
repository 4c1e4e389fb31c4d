// Stand-in for the GPU pipeline description: its id, shaders and states (nothing is compiled).
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, String vertexShader, String fragmentShader,
        DepthStencilState depthStencilState) {
    /**
     * The snippets are ignored here, unlike the game, whose builder starts from the settings the
     * snippets carry.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public record Snippet(String name) {
    }

    public static final class Builder {
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private DepthStencilState depthStencilState;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this.location, this.vertexShader, this.fragmentShader, this.depthStencilState);
        }
    }
}
