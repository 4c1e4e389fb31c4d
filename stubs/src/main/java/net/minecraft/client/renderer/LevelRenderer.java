// Stand-in for the game's level renderer: the sections marked for a rebuild, and the blocks being
// broken submitted from the frame's render state (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;

/**
 * Section coordinates given to setSectionDirty are only recorded in a list, and the immediate flag
 * is ignored, where the game schedules a rebuild. submitBlockDestroyAnimation submits nothing
 * here, unlike the game's, which submits crack overlays for blocks being broken.
 */
public class LevelRenderer {
    private final List<BlockPos> dirtySections = new ArrayList<>();

    private void setSectionDirty(int x, int y, int z, boolean immediate) {
        this.dirtySections.add(new BlockPos(x, y, z));
    }

    /** The twelve edges of the box as lines (nothing is drawn). */
    public static void renderLineBox(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer, net.minecraft.world.phys.AABB box,
            float red, float green, float blue, float alpha) {
        double[][] edges = {
            {box.minX, box.minY, box.minZ, box.maxX, box.minY, box.minZ}, {box.minX, box.maxY, box.minZ, box.maxX, box.maxY, box.minZ},
            {box.minX, box.minY, box.maxZ, box.maxX, box.minY, box.maxZ}, {box.minX, box.maxY, box.maxZ, box.maxX, box.maxY, box.maxZ},
            {box.minX, box.minY, box.minZ, box.minX, box.maxY, box.minZ}, {box.maxX, box.minY, box.minZ, box.maxX, box.maxY, box.minZ},
            {box.minX, box.minY, box.maxZ, box.minX, box.maxY, box.maxZ}, {box.maxX, box.minY, box.maxZ, box.maxX, box.maxY, box.maxZ},
            {box.minX, box.minY, box.minZ, box.minX, box.minY, box.maxZ}, {box.maxX, box.minY, box.minZ, box.maxX, box.minY, box.maxZ},
            {box.minX, box.maxY, box.minZ, box.minX, box.maxY, box.maxZ}, {box.maxX, box.maxY, box.minZ, box.maxX, box.maxY, box.maxZ}};
        for (double[] edge : edges) {
            consumer.addVertex(poseStack.last(), (float) edge[0], (float) edge[1], (float) edge[2]).setColor(red, green, blue, alpha);
            consumer.addVertex(poseStack.last(), (float) edge[3], (float) edge[4], (float) edge[5]).setColor(red, green, blue, alpha);
        }
    }

    public void submitBlockDestroyAnimation(PoseStack poseStack, SubmitNodeCollector collector, LevelRenderState levelState) {
    }
}
