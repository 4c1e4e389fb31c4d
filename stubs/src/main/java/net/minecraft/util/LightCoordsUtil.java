// Stand-in for the game's packed light helpers: block light in the low half, sky light in the high half.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 15;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 15;
    }

    /** Full daylight everywhere: this level has no light engine. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return pack(0, 15);
    }
}
