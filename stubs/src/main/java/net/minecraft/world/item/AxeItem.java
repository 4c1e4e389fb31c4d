// Stand-in for the game's item class of an axe.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(float attackDamage, float attackSpeed, int maxDamage) {
        super(attackDamage, attackSpeed, maxDamage);
    }
}
