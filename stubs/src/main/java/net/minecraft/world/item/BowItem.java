// Stand-in for the game's item class of the bow.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(float attackDamage, float attackSpeed, int maxDamage) {
        super(attackDamage, attackSpeed, maxDamage, ItemUseAnimation.BOW);
    }
}
