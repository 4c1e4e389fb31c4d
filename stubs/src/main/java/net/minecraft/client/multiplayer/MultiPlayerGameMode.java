// Stand-in for the game's client game mode: attacks, block breaking and item uses happen on the
// client's side first (its level and player), then reach the integrated server through the host.
// Breaking adds progress each tick from the block's destroy speed and the held tool; at full
// progress the block becomes air.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos;
    private float destroyProgress;

    public GameType getPlayerMode() {
        return this.playerMode;
    }


    public BlockPos destroyingPos() {
        return this.destroyBlockPos;
    }

    public boolean isDestroying() {
        return this.destroyBlockPos != null;
    }

    public void attack(Player player, Entity target) {
        host.Host.instance().attackFromClient(player, target);
        player.resetAttackStrengthTicker();
    }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        this.destroyBlockPos = pos;
        this.destroyProgress = 0.0F;
        return true;
    }

    /**
     * A tick of breaking: the progress grows by the held tool's speed over the block's destroy speed
     * (a thirtieth a tick at equal speeds; at once for a block of no hardness; never for an
     * unbreakable one). At full progress the block is broken.
     */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (!pos.equals(this.destroyBlockPos)) {
            return startDestroyBlock(pos, face);
        }
        Minecraft minecraft = Minecraft.getInstance();
        BlockState state = minecraft.level.getBlockState(pos);
        float hardness = state.getDestroySpeed(minecraft.level, pos);
        this.destroyProgress += hardness < 0.0F ? 0.0F
                : hardness == 0.0F ? 1.0F : minecraft.player.getMainHandItem().getItem().destroySpeed() / hardness / 30.0F;
        if (this.destroyProgress >= 1.0F) {
            minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState());
            host.Host.instance().breakFromClient(minecraft.player, pos);
            stopDestroyBlock();
        }
        return true;
    }

    public void stopDestroyBlock() {
        this.destroyBlockPos = null;
        this.destroyProgress = 0.0F;
    }

    /** The crack stage of the block being broken, 0 to 9, or -1 for none. */
    public int getDestroyStage() {
        return this.destroyBlockPos != null && this.destroyProgress > 0.0F ? Math.min(9, (int) (this.destroyProgress * 10.0F)) : -1;
    }

    public InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = player.getItemInHand(hand).getItem().useOn(player.level(), player, hand, hit);
        host.Host.instance().useFromClient(player, hand, hit);
        return result;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result = player.getItemInHand(hand).getItem().use(player.level(), player, hand);
        host.Host.instance().useFromClient(player, hand, null);
        return result;
    }

    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
        host.Host.instance().releaseFromClient(player);
    }
}
