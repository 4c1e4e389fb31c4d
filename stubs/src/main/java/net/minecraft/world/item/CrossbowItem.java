// Stand-in for the game's item class of the crossbow: drawn for its full time it is loaded with an
// arrow, and the next use fires it.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

public class CrossbowItem extends Item {
    /** Ticks of drawing that load the crossbow. */
    private static final int CHARGE_TICKS = 25;

    public CrossbowItem(float attackDamage, float attackSpeed, int maxDamage) {
        super(attackDamage, attackSpeed, maxDamage, ItemUseAnimation.CROSSBOW);
    }

    public static boolean isCharged(ItemStack stack) {
        var projectiles = stack.get(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.isEmpty();
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isCharged(stack)) {
            // Drawing starts without any ammunition check here, unlike the game.
            return super.use(level, player, hand);
        }
        if (!level.isClientSide()) {
            stack.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(List.of()));
            shoot(player, new Arrow(EntityType.ARROW, level), 3.15F);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksUsed) {
        if (ticksUsed >= CHARGE_TICKS && !isCharged(stack) && !level.isClientSide()) {
            // Loads a fresh arrow without spending one, unlike the game, which needs ammunition.
            stack.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(List.of(new ItemStack(Items.ARROW))));
        }
    }
}
