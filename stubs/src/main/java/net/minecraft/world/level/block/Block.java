// Stand-in for the game's block: whether it is air, whether it is drawn as a model and its hardness.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(boolean air, RenderShape renderShape, float destroyTime) {
        this.defaultState = new BlockState(this, air, renderShape, destroyTime);
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }
}
