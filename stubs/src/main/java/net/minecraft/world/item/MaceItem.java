// Stand-in for the game's mace.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class MaceItem extends Item {
    public MaceItem() {
        super(6.0F, 0.6F, 500);
    }

    /** A smash attack needs a fall of more than 1.5 blocks. */
    public static boolean canSmashAttack(LivingEntity attacker) {
        return attacker.fallDistance > 1.5 && !attacker.onGround();
    }
}
