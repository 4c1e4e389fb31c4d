// Stand-in for the game's block state (one shared instance per block).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final boolean air;
    private final RenderShape renderShape;
    private final float destroyTime;

    public BlockState(Block block, boolean air, RenderShape renderShape, float destroyTime) {
        this.block = block;
        this.air = air;
        this.renderShape = renderShape;
        this.destroyTime = destroyTime;
    }

    public Block getBlock() {
        return this.block;
    }

    public boolean isAir() {
        return this.air;
    }

    /** Solid model blocks hide the faces behind them. */
    public boolean canOcclude() {
        return this.renderShape == RenderShape.MODEL;
    }

    /** The block's hardness; unbreakable blocks (the barrier) have a negative one. */
    public float getDestroySpeed(net.minecraft.world.level.Level level, BlockPos pos) {
        return this.destroyTime;
    }

    public boolean hasBlockEntity() {
        return false;
    }

    public RenderShape getRenderShape() {
        return this.renderShape;
    }

    /** The seed of the block's model variation at a position: a hash of the coordinates. */
    public long getSeed(BlockPos pos) {
        return 31L * (31L * pos.getX() + pos.getY()) + pos.getZ();
    }

    /** A full cube for a solid block, nothing for air. */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return this.air || this.block == Blocks.WATER ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(level, pos);
    }
}
