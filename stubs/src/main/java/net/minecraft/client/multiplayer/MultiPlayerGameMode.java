// Stand-in for the game's client game mode: attacks go to the integrated server through the host;
// block breaking is tracked (nothing breaks); using an item or a block does nothing.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos;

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
        return true;
    }

    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        this.destroyBlockPos = pos;
        return true;
    }

    public void stopDestroyBlock() {
        this.destroyBlockPos = null;
    }

    /** The crack stage of the block being broken, -1 for none: nothing breaks here, so there is none. */
    public int getDestroyStage() {
        return -1;
    }

    public InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
