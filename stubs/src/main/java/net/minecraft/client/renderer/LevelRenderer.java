// Stand-in for the game's level renderer: the sections marked for a rebuild, and the blocks being
// broken submitted from the frame's render state (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;

public class LevelRenderer {
    private final List<BlockPos> dirtySections = new ArrayList<>();

    private void setSectionDirty(int x, int y, int z, boolean immediate) {
        this.dirtySections.add(new BlockPos(x, y, z));
    }

    public List<BlockPos> dirtySections() {
        return List.copyOf(this.dirtySections);
    }

    public void submitBlockDestroyAnimation(PoseStack poseStack, SubmitNodeCollector collector, LevelRenderState levelState) {
    }
}
