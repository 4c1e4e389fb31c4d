// Stand-in for the game's block: whether it is air and whether it is drawn as a model.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(boolean air, RenderShape renderShape) {
        this.defaultState = new BlockState(this, air, renderShape);
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }
}
