// Stand-in for the game's world border: a square around the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        return Math.abs(pos.getX() + 0.5) < this.size / 2.0 && Math.abs(pos.getZ() + 0.5) < this.size / 2.0;
    }
}
