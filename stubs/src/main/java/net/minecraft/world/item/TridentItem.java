// Stand-in for the game's trident: held back while used, thrown when let go after half a second.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.level.Level;

public class TridentItem extends Item {
    public TridentItem() {
        super(9.0F, 1.1F, 250, ItemUseAnimation.TRIDENT);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksUsed) {
        if (ticksUsed >= 10 && !level.isClientSide()) {
            InteractionHand hand = user.getUsedItemHand();
            shoot(user, new ThrownTrident(EntityType.TRIDENT, level), 2.5F);
            user.setItemInHand(hand, ItemStack.EMPTY);
        }
    }
}
