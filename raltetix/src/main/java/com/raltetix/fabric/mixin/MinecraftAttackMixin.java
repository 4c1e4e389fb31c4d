/*
 * Wraps the client's attack start and held-attack calls. When a configured weapon attack begins,
 * vanilla startAttack is cancelled with a false result. Otherwise mining feedback is told that the
 * attack started, and it is told again when startAttack returns. While attacking is held, an
 * instant-break probe is opened before continueAttack and closed after it.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackClient;
import com.raltetix.fabric.RalteTixClientCore;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
abstract class MinecraftAttackMixin {
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void ralteTix$replaceConfiguredWeaponAttack(
            CallbackInfoReturnable<Boolean> callback
    ) {
        Minecraft client = (Minecraft) (Object) this;
        // Mining feedback hears about the attack start only when no configured attack took over.
        if (RalteTixClientCore.beginConfiguredAttack(client)) {
            callback.setReturnValue(false);
        } else {
            MiningBlockFeedbackClient.attackStarted(client);
        }
    }

    @Inject(method = "startAttack", at = @At("RETURN"))
    private void ralteTix$detectInstantBlockBreak(CallbackInfoReturnable<Boolean> ignored) {
        // Lets mining feedback compare the state after startAttack with what attackStarted saw.
        MiningBlockFeedbackClient.attackFinished((Minecraft) (Object) this);
    }

    @Inject(method = "continueAttack", at = @At("HEAD"))
    private void ralteTix$captureHeldMining(boolean attacking, CallbackInfo ignored) {
        // Begin and finish both check the same attacking flag, so on a normal return every probe
        // opened here is closed by the RETURN hook below.
        if (attacking) {
            MiningBlockFeedbackClient.beginInstantBreakProbe((Minecraft) (Object) this);
        }
    }

    @Inject(method = "continueAttack", at = @At("RETURN"))
    private void ralteTix$detectHeldInstantBlockBreak(boolean attacking, CallbackInfo ignored) {
        if (attacking) {
            MiningBlockFeedbackClient.finishInstantBreakProbe((Minecraft) (Object) this);
        }
    }
}
