// Stand-in for the game's baked model of an older version: its quads per face.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource random);
}
