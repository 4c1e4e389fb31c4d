// Stand-in for the game's item class of a shovel.
package net.minecraft.world.item;

public class ShovelItem extends Item {
    public ShovelItem(float attackDamage, float attackSpeed, int maxDamage) {
        super(attackDamage, attackSpeed, maxDamage);
    }
}
