// Stand-in for the game's item class of the bow: drawn while used, it shoots an arrow when let go
// with enough power.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;

public class BowItem extends Item {
    public BowItem(float attackDamage, float attackSpeed, int maxDamage) {
        super(attackDamage, attackSpeed, maxDamage, ItemUseAnimation.BOW);
    }

    /** The draw's power: rising over the first second of drawing to full. */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksUsed) {
        float seconds = ticksUsed / 20.0F;
        float power = Math.min(1.0F, (seconds * seconds + seconds * 2.0F) / 3.0F);
        if (power >= 0.1F && !level.isClientSide()) {
            shoot(user, new Arrow(EntityType.ARROW, level), power * 3.0F);
        }
    }
}
