// Stand-in for the game's render layer of each block: the stand-in's blocks all draw solid.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;

public final class ItemBlockRenderTypes {
    private static final RenderType SOLID = new RenderType("solid");

    private ItemBlockRenderTypes() {
    }

    public static RenderType getMovingBlockRenderType(BlockState state) {
        return SOLID;
    }
}
