// Stand-in for the game's item: its attack damage and speed, how much wear it takes and how it is used.
package net.minecraft.world.item;

public class Item {
    private final float attackDamage;
    private final float attackSpeed;
    private final int maxDamage;
    private final ItemUseAnimation useAnimation;

    public Item(float attackDamage, float attackSpeed, int maxDamage) {
        this(attackDamage, attackSpeed, maxDamage, ItemUseAnimation.NONE);
    }

    public Item(float attackDamage, float attackSpeed, int maxDamage, ItemUseAnimation useAnimation) {
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
        this.maxDamage = maxDamage;
        this.useAnimation = useAnimation;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return this.useAnimation;
    }

    public float attackDamage() {
        return this.attackDamage;
    }

    public float attackSpeed() {
        return this.attackSpeed;
    }

    public int maxDamage() {
        return this.maxDamage;
    }
}
