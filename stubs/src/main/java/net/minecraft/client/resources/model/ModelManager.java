// Stand-in for the game's model manager: the block state models, a unit cube for each block that
// is drawn as a model and none for the others.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class ModelManager {
    private static final BlockStateModel CUBE = cube();
    private static final BlockStateModel EMPTY = new BlockStateModel(List.of());

    public BlockStateModelSet getBlockStateModelSet() {
        // Every block drawn as a model gets the same unit cube here, where the game returns each
        // state's own baked model.
        return state -> state.getRenderShape() == RenderShape.MODEL ? CUBE : EMPTY;
    }

    @FunctionalInterface
    public interface BlockStateModelSet {
        BlockStateModel get(BlockState state);
    }

    private static BlockStateModel cube() {
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction face : Direction.values()) {
            Vector3f[] corners = new Vector3f[4];
            for (int corner = 0; corner < 4; corner++) {
                float a = corner == 1 || corner == 2 ? 1.0F : 0.0F;
                float b = corner >= 2 ? 1.0F : 0.0F;
                float side = face.getStepX() + face.getStepY() + face.getStepZ() > 0 ? 1.0F : 0.0F;
                corners[corner] = switch (face) {
                    case DOWN, UP -> new Vector3f(a, side, b);
                    case NORTH, SOUTH -> new Vector3f(a, b, side);
                    case WEST, EAST -> new Vector3f(side, a, b);
                };
            }
            // Each quad has no sprite and zero texture coordinates, unlike the game's baked quads.
            quads.add(new BakedQuad(corners[0], corners[1], corners[2], corners[3], 0L, 0L, 0L, 0L, face,
                    new BakedQuad.MaterialInfo(null, ChunkSectionLayer.SOLID, -1)));
        }
        return new BlockStateModel(List.copyOf(quads));
    }
}
