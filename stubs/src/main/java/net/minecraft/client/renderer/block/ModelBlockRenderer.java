// Stand-in for the game's block model tessellator: each quad of the model lit by the level (full
// daylight here) and tinted by the block colours, handed to the output.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each quad gets one light value for the whole block, which is full sky and block light when the
 * getter is not a Level. There is no ambient occlusion, shading or face culling, whatever the
 * flags say, unlike the game's tessellator. The older entry also leaves every quad untinted.
 */
public class ModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors blockColors;

    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors blockColors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.blockColors = blockColors;
    }

    /** The older version's entry: the model's quads into a vertex sink, through the pose. */
    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
            VertexConsumer consumer, boolean cull, RandomSource random, long seed, int overlay) {
        int light = level instanceof Level world ? LightCoordsUtil.getLightCoords(world, pos) : LightCoordsUtil.pack(15, 15);
        for (Direction face : Direction.values()) {
            random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, face, random)) {
                consumer.putBulkData(poseStack.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay);
            }
        }
    }

    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
            BlockState state, BlockStateModel model, long seed) {
        int light = level instanceof Level world ? LightCoordsUtil.getLightCoords(world, pos) : LightCoordsUtil.pack(15, 15);
        for (BakedQuad quad : model.quads()) {
            QuadInstance lighting = new QuadInstance();
            lighting.setColor(quad.isTinted() ? this.blockColors.getColor(state) : -1);
            lighting.setLightCoords(light);
            output.put(x, y, z, quad, lighting);
        }
    }
}
