// Stand-in for the game's block tints (every block is untinted here).
package net.minecraft.client.color.block;

public class BlockColors {
    public int getColor(net.minecraft.world.level.block.state.BlockState state) {
        return -1;
    }
}
