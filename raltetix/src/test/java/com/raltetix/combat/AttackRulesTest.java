/*
 * Checks the attack rules that can be tested with at most one joined player. The first test covers
 * AttackDefinition: how it clamps its constructor values, adds charged damage only after enough
 * charge and falls back to a given attribute. The second covers how AttackSelector maps movement
 * to an attack type. The third covers how CombatEnchantments widens a sweep arc. Each assertion
 * pins one exact number, so changing a clamp bound or multiplier means changing the matching
 * expectation here.
 */
package com.raltetix.combat;

import static com.raltetix.HostSupport.host;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

class AttackRulesTest {
    @Test
    void definitionClampsItsValuesAndChargesOnlyAfterTheChargeTime() {
        // Every out-of-range argument is clamped. The negative damage multiplier rises to 0, the
        // range to 0.1 and the charged multiplier from 0.5 to 1. The 720 arc falls to 360 and the
        // 100 targets fall to 64.
        AttackDefinition clamped = new AttackDefinition(null, -1.0F, -1.0F, -1.0F, null, 0.0F, 720.0F, 100, -3, -3, 0.5F);
        assertEquals(0.0F, clamped.damageMultiplier());
        assertEquals(0.1F, clamped.range());
        assertEquals(360.0F, clamped.arcDegrees());
        assertEquals(64, clamped.maxTargets());
        assertEquals(1.0F, clamped.chargedDamageMultiplier());

        // The charged and instant definitions differ only in the tenth argument, 10 versus 0. With
        // 10, a charge of 9 gives the base 2.0 and a charge of 10 gives 2.0 × 1.5 = 3.0. With 0,
        // no charge earns the bonus, not even 100.
        AttackDefinition charged = new AttackDefinition(null, 2.0F, 1.0F, 0.0F, null, 1.0F, 90.0F, 1, 0, 10, 1.5F);
        assertEquals(2.0F, charged.damageForCharge(9));
        assertEquals(3.0F, charged.damageForCharge(10));
        AttackDefinition instant = new AttackDefinition(null, 2.0F, 1.0F, 0.0F, null, 1.0F, 90.0F, 1, 0, 0, 1.5F);
        assertEquals(2.0F, instant.damageForCharge(100));

        // The charged definition has no attribute of its own, so resolve uses the SLASH passed to
        // it. own carries PIERCE, which beats that fallback, while the type comes from the
        // argument.
        assertEquals(AttackAttribute.SLASH, charged.resolve(AttackType.SMASH, AttackAttribute.SLASH).attackAttribute());
        AttackDefinition own = new AttackDefinition(null, 1, 1, 0, AttackAttribute.PIERCE, 1, 90, 1, 0, 0, 1);
        assertEquals(AttackAttribute.PIERCE, own.resolve(AttackType.SMASH, AttackAttribute.SLASH).attackAttribute());
        assertEquals(AttackType.SMASH, own.resolve(AttackType.SMASH, AttackAttribute.SLASH).type());
    }

    @Test
    void selectorPicksByMovementAndAlternatesSweeps() {
        // The asserts run as one sequence and each flag stays set, so they also fix precedence:
        // sprinting forward beats a standing sweep, sneaking beats sprinting forward, and falling
        // beats both.
        ServerPlayer player = host().join("Selector", false);
        // Two selects with no movement alternate, starting with SWEEP_RIGHT for a freshly joined
        // player.
        AttackType first = AttackSelector.select(player);
        AttackType second = AttackSelector.select(player);
        assertEquals(AttackType.SWEEP_RIGHT, first);
        assertEquals(AttackType.SWEEP_LEFT, second);
        player.setSprinting(true);
        player.zza = 1.0F;
        assertEquals(AttackType.THRUST, AttackSelector.select(player));
        player.setShiftKeyDown(true);
        assertEquals(AttackType.UPPERCUT, AttackSelector.select(player));
        player.setOnGround(false);
        player.fallDistance = 1.0;
        assertEquals(AttackType.SMASH, AttackSelector.select(player));
        host().leave(player);
    }

    @Test
    void sweepingEdgeWidensTheArcUpToAFullCircle() {
        // An unenchanted sword keeps the base arc. Sweeping Edge III turns 90 into 126, a base of
        // 350 would pass a full turn and is capped at 360, and Sharpness V leaves the arc
        // unchanged.
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        assertEquals(90.0F, CombatEnchantments.effectiveArc(sword, 90.0F));
        sword.getEnchantments().set(new Holder<>(Enchantments.SWEEPING_EDGE, null), 3);
        assertEquals(126.0F, CombatEnchantments.effectiveArc(sword, 90.0F));
        assertEquals(360.0F, CombatEnchantments.effectiveArc(sword, 350.0F));
        ItemStack other = new ItemStack(Items.IRON_SWORD);
        other.getEnchantments().set(new Holder<>(ResourceKey.create(Enchantments.REGISTRY,
                net.minecraft.resources.Identifier.withDefaultNamespace("sharpness")), null), 5);
        assertEquals(90.0F, CombatEnchantments.effectiveArc(other, 90.0F));
    }
}
