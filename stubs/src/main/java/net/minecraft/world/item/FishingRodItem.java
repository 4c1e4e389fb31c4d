// Stand-in for the game's fishing rod item class: a use casts the hook, the next one reels it back
// (the server does both; the client only answers).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class FishingRodItem extends Item {
    public FishingRodItem(float attackDamage, float attackSpeed, int maxDamage) {
        super(attackDamage, attackSpeed, maxDamage);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide()) {
            if (player.fishing != null) {
                player.fishing.discard();
                player.fishing = null;
            } else {
                player.fishing = new FishingHook(EntityType.FISHING_BOBBER, level);
                shoot(player, player.fishing, 0.6F);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
