// Stand-in for the game's item class of a hoe.
package net.minecraft.world.item;

public class HoeItem extends Item {
    public HoeItem(float attackDamage, float attackSpeed, int maxDamage) {
        super(attackDamage, attackSpeed, maxDamage);
    }
}
