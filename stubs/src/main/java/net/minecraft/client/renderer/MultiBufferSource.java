// Stand-in for the game's vertex buffers by render type; the buffer source's buffers take
// vertices and draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;


public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer buffer = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }
        };

        private final java.util.List<RenderType> requested = new java.util.ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            this.requested.add(type);
            return this.buffer;
        }

        /** The render types whose buffers were asked for, in order. */
        public java.util.List<RenderType> requested() {
            return java.util.List.copyOf(this.requested);
        }

        /** Draws what the buffers hold: nothing here. */
        public void endBatch() {
        }
    }
}
