// Stand-in for the game's fishing rod item class.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(float attackDamage, float attackSpeed, int maxDamage) {
        super(attackDamage, attackSpeed, maxDamage);
    }
}
