// Stand-in for the game's level render-state extraction: the sections marked for a rebuild, and
// the block being broken copied into the frame's render state.
package net.minecraft.client.renderer.extract;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;

public class LevelExtractor {
    private final List<BlockPos> dirtySections = new ArrayList<>();

    private void setSectionDirty(int x, int y, int z, boolean immediate) {
        this.dirtySections.add(new BlockPos(x, y, z));
    }

    public List<BlockPos> dirtySections() {
        return List.copyOf(this.dirtySections);
    }

    public void extractBlockDestroyAnimation(Camera camera, LevelRenderState levelRenderState) {
        levelRenderState.blockBreakingRenderStates.clear();
        var gameMode = Minecraft.getInstance().gameMode;
        if (gameMode != null && gameMode.destroyingPos() != null) {
            levelRenderState.blockBreakingRenderStates.add(new BlockBreakingRenderState(gameMode.destroyingPos(), gameMode.getDestroyStage()));
        }
    }
}
