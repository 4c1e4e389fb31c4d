// Stand-in for the game's bucket: a full one empties its content against the clicked face and
// becomes the empty bucket; the empty one does nothing here.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    private final Block content;

    public BucketItem(Block content) {
        super(1.0F, 4.0F, 0);
        this.content = content;
    }

    @Override
    public InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        if (this.content.defaultBlockState().isAir()) {
            return InteractionResult.PASS;
        }
        level.setBlock(hit.getBlockPos().relative(hit.getDirection()), this.content.defaultBlockState());
        player.setItemInHand(hand, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }
}
