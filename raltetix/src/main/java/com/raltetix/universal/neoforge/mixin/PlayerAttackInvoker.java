/*
 * Mixin invoker interface: a Player cast to this type calls Player's own getEnchantedDamage with a
 * target, base damage and damage source, and gets its float result.
 */
package com.raltetix.universal.neoforge.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokes {@link Player#getEnchantedDamage}.
 */
@Mixin(Player.class)
public interface PlayerAttackInvoker {

	@Invoker("getEnchantedDamage")
	float ralteTix$getEnchantedDamage(Entity entity, float damage, DamageSource source);
}
