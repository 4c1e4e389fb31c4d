/*
 * Wraps the client's startAttack and continueAttack to drive configured weapon attacks and mining
 * feedback. At the head of startAttack, a configured attack either takes over the call or mining
 * feedback is told an attack began; attackFinished runs when startAttack returns. continueAttack
 * is bracketed by an instant-break probe, but only while the attack key is down.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.MiningBlockFeedbackClient;
import com.raltetix.universal.neoforge.fabric.RalteTixClientCore;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
abstract class MinecraftAttackMixin {
    /**
     * When beginConfiguredAttack returns true, startAttack is cancelled with the result false.
     * attackStarted is skipped, and because the method returns at this point, the RETURN hook
     * below is not reached either.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void ralteTix$replaceConfiguredWeaponAttack(CallbackInfoReturnable<Boolean> info) {
        Minecraft client = (Minecraft) (Object) this;
        if (RalteTixClientCore.beginConfiguredAttack(client)) {
            info.setReturnValue(false);
        } else {
            MiningBlockFeedbackClient.attackStarted(client);
        }
    }

    @Inject(method = "startAttack", at = @At("RETURN"))
    private void ralteTix$detectInstantBlockBreak(CallbackInfoReturnable<Boolean> info) {
        MiningBlockFeedbackClient.attackFinished((Minecraft) (Object) this);
    }

    @Inject(method = "continueAttack", at = @At("HEAD"))
    private void ralteTix$captureHeldMining(boolean attackKeyDown, CallbackInfo info) {
        // Begin and finish test the same argument, so a probe is opened only when it will also be
        // finished at return.
        if (attackKeyDown) {
            MiningBlockFeedbackClient.beginInstantBreakProbe((Minecraft) (Object) this);
        }
    }

    @Inject(method = "continueAttack", at = @At("RETURN"))
    private void ralteTix$detectHeldInstantBlockBreak(boolean attackKeyDown, CallbackInfo info) {
        if (attackKeyDown) {
            MiningBlockFeedbackClient.finishInstantBreakProbe((Minecraft) (Object) this);
        }
    }
}
