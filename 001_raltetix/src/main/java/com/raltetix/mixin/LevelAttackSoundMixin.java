package com.raltetix.mixin;

import com.raltetix.combat.AttackContext;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the listed attack sounds at the head of both sound-playing overloads, but only while
 * AttackContext.suppressAttackSounds() is true.
 */
@Mixin(class_1937.class)
abstract class LevelAttackSoundMixin {
    @Inject(
        method = "method_43128(Lnet/minecraft/class_1657;DDDLnet/minecraft/class_3414;Lnet/minecraft/class_3419;FF)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ralteTix$oneAttackSoundPerSwing(class_1657 listener, double x, double y, double z, class_3414 sound, class_3419 source, float volume, float pitch, CallbackInfo ci) {
        // All other sounds always play. Only the sounds matched by ralteTix$isAttackSound are
        // cancelled.
        if (AttackContext.suppressAttackSounds() && ralteTix$isAttackSound(sound)) {
            ci.cancel();
        }
    }

    @Inject(
        method = "method_54762(Lnet/minecraft/class_1657;DDDLnet/minecraft/class_3414;Lnet/minecraft/class_3419;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ralteTix$oneNoDamageSoundPerSwing(class_1657 listener, double x, double y, double z, class_3414 sound, class_3419 source, CallbackInfo ci) {
        // This overload takes no volume or pitch, but it must apply the same check. Otherwise
        // these sounds still play through it.
        if (AttackContext.suppressAttackSounds() && ralteTix$isAttackSound(sound)) {
            ci.cancel();
        }
    }

    /**
     * Matches by reference, so only these exact sound instances count.
     */
    private static boolean ralteTix$isAttackSound(class_3414 sound) {
        return sound == class_3417.field_14840
            || sound == class_3417.field_14625
            || sound == class_3417.field_15016
            || sound == class_3417.field_14999
            || sound == class_3417.field_14706
            || sound == class_3417.field_14914;
    }
}
