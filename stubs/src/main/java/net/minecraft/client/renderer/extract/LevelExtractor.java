// Stand-in for the game's level render-state extraction: the sections marked for a rebuild.
package net.minecraft.client.renderer.extract;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class LevelExtractor {
    private final List<BlockPos> dirtySections = new ArrayList<>();

    private void setSectionDirty(int x, int y, int z, boolean immediate) {
        this.dirtySections.add(new BlockPos(x, y, z));
    }

    public List<BlockPos> dirtySections() {
        return List.copyOf(this.dirtySections);
    }
}
