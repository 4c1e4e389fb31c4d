/*
 * Mutes the six vanilla player-attack sounds while AttackContext.suppressAttackSounds() is true,
 * and leaves every other sound alone. Each of the two Level.playSound overloads used here is
 * hooked at its start and gets the same test, so the sound is cancelled whichever one is called.
 * Whether and when that flag is set is decided entirely inside AttackContext.
 */
package com.raltetix.mixin;

import com.raltetix.combat.AttackContext;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Level.class)
abstract class LevelAttackSoundMixin {
    /**
     * Hooks the overload that takes volume and pitch; because the handler runs at HEAD with
     * cancellable set, cancelling it skips the whole method body.
     */
    @Inject(
        method = "playSound(Lnet/minecraft/world/entity/player/Player;DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ralteTix$oneAttackSoundPerSwing(Player listener, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, CallbackInfo ci) {
        // All other sounds always play. Only the sounds matched by ralteTix$isAttackSound are
        // cancelled.
        if (AttackContext.suppressAttackSounds() && ralteTix$isAttackSound(sound)) {
            ci.cancel();
        }
    }

    /**
     * The shorter overload, without volume and pitch, gets the same check so that attack sounds
     * routed through it are also muted.
     */
    @Inject(
        method = "playSound(Lnet/minecraft/world/entity/player/Player;DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ralteTix$oneNoDamageSoundPerSwing(Player listener, double x, double y, double z, SoundEvent sound, SoundSource source, CallbackInfo ci) {
        if (AttackContext.suppressAttackSounds() && ralteTix$isAttackSound(sound)) {
            ci.cancel();
        }
    }

    /**
     * Shared test for both injections, so the muted set is edited only here.
     */
    private static boolean ralteTix$isAttackSound(SoundEvent sound) {
        // Compared by reference, so only these exact SoundEvents constants match.
        return sound == SoundEvents.PLAYER_ATTACK_STRONG
            || sound == SoundEvents.PLAYER_ATTACK_NODAMAGE
            || sound == SoundEvents.PLAYER_ATTACK_CRIT
            || sound == SoundEvents.PLAYER_ATTACK_KNOCKBACK
            || sound == SoundEvents.PLAYER_ATTACK_SWEEP
            || sound == SoundEvents.PLAYER_ATTACK_WEAK;
    }
}
