/*
 * Lets other code call the player's getEnchantedDamage method with a target, a base damage and a
 * damage source, through an invoker that Mixin generates on Player.
 */
package com.raltetix.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Player.class)
public interface PlayerAttackInvoker {
    @Invoker("getEnchantedDamage")
    float ralteTix$getEnchantedDamage(Entity target, float baseDamage, DamageSource source);
}
