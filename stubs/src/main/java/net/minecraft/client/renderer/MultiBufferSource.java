// Stand-in for the game's vertex buffers by render type; the buffer source's buffers take
// vertices and draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer buffer = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int packedLight) {
                return this;
            }
        };

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return this.buffer;
        }

        /** Draws what the buffers hold: nothing here. */
        public void endBatch() {
        }
    }
}
