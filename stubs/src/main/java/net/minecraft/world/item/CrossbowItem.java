// Stand-in for the game's item class of the crossbow.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(float attackDamage, float attackSpeed, int maxDamage) {
        super(attackDamage, attackSpeed, maxDamage, ItemUseAnimation.CROSSBOW);
    }

    public static boolean isCharged(ItemStack stack) {
        var projectiles = stack.get(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.isEmpty();
    }
}
