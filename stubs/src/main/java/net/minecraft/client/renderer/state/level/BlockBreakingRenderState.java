// Stand-in for the game's per-frame snapshot of a block being broken: where, and the crack stage.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;

public record BlockBreakingRenderState(BlockPos blockPos, int progress) {
}
