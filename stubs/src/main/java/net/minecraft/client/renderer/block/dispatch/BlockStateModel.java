// Stand-in for the game's model of a block state: its quads (a unit cube for a solid block).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;

public record BlockStateModel(List<BakedQuad> quads) {
}
