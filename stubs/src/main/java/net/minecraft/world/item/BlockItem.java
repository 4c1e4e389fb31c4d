// Stand-in for the game's item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        super(1.0F, 4.0F, 0);
        this.block = block;
    }

    public Block getBlock() {
        return this.block;
    }
}
