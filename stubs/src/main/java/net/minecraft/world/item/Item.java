// Stand-in for the game's item: its attack damage and speed, and how much wear it takes.
package net.minecraft.world.item;

public class Item {
    private final float attackDamage;
    private final float attackSpeed;
    private final int maxDamage;

    public Item(float attackDamage, float attackSpeed, int maxDamage) {
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
        this.maxDamage = maxDamage;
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
