// Stand-in for the game's level render-state extraction: the sections marked for a rebuild (and
// their rebuild, which reads their blocks again), and the block being broken copied into the
// frame's render state.
package net.minecraft.client.renderer.extract;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelExtractor {
    private final Set<BlockPos> dirtySections = new LinkedHashSet<>();

    private void setSectionDirty(int x, int y, int z, boolean immediate) {
        this.dirtySections.add(new BlockPos(x, y, z));
    }

    /** A block changed: its section is rebuilt. */
    public void blockChanged(BlockPos pos) {
        setSectionDirty(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4, false);
    }

    /** Rebuilds the sections marked dirty: every block of each is read again through a section region. */
    public void compileDirtySections(Level level) {
        List<BlockPos> sections = List.copyOf(this.dirtySections);
        this.dirtySections.clear();
        for (BlockPos section : sections) {
            RenderSectionRegion region = new RenderSectionRegion(level);
            for (BlockPos pos : BlockPos.betweenClosed(section.getX() << 4, section.getY() << 4, section.getZ() << 4,
                    (section.getX() << 4) + 15, (section.getY() << 4) + 15, (section.getZ() << 4) + 15)) {
                region.getBlockState(pos);
            }
        }
    }

    public void extractBlockDestroyAnimation(Camera camera, LevelRenderState levelRenderState) {
        levelRenderState.blockBreakingRenderStates.clear();
        var gameMode = Minecraft.getInstance().gameMode;
        if (gameMode != null && gameMode.destroyingPos() != null) {
            levelRenderState.blockBreakingRenderStates.add(new BlockBreakingRenderState(gameMode.destroyingPos(), gameMode.getDestroyStage()));
        }
    }
}
