package com.raltetix.fabric.mixin;

import com.raltetix.fabric.FishingLineAnchorClient;
import com.raltetix.fabric.RalteTixAnimations;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_811;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the animated item bone transform to third-person held items for arms that use it
 * (see {@link com.raltetix.fabric.RalteTixAnimations#usesItemBoneForArm}), and captures the
 * fishing rod pose for the line anchor.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_989.class)
abstract class ItemInHandLayerMixin {
    /**
     * Records whether this call pushed an extra pose, so the after hook pops exactly once.
     */
    @Unique
    private boolean ralteTix$pushedItemBone;

    /**
     * Runs just before the held item is drawn. It applies only in contexts field_4320 and
     * field_4323, for players whose arm uses the item bone.
     */
    @Inject(
            method = "method_4192",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_759;method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V"
            )
    )
    private void ralteTix$applyThirdPersonItemBone(
            class_1309 entity,
            class_1799 stack,
            class_811 context,
            class_1306 arm,
            class_4587 poses,
            class_4597 buffers,
            int light,
            CallbackInfo ci
    ) {
        // Reset first so a value left from an earlier call never causes a pop.
        ralteTix$pushedItemBone = false;
        if (entity instanceof class_742 player
                && (context == class_811.field_4320 || context == class_811.field_4323)
                && RalteTixAnimations.usesItemBoneForArm(player, arm)) {
            // Pushed before applying so a failed apply can be undone. A false result pops at once,
            // keeping the stack balanced.
            poses.method_22903();
            if (RalteTixAnimations.applyThirdPersonItem(player, poses)) {
                ralteTix$pushedItemBone = true;
            } else {
                poses.method_22909();
            }
        }
        // Captured after any item-bone transform so the anchor follows the animated pose. This
        // applies to class_1787 items in every context.
        if (entity instanceof class_742 player && stack.method_7909() instanceof class_1787) {
            FishingLineAnchorClient.capture(player, poses);
        }
    }

    @Inject(
            method = "method_4192",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_759;method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
                    shift = At.Shift.AFTER
            )
    )
    private void ralteTix$clearThirdPersonItemBone(
            class_1309 entity,
            class_1799 stack,
            class_811 context,
            class_1306 arm,
            class_4587 poses,
            class_4597 buffers,
            int light,
            CallbackInfo ci
    ) {
        // Pops only what the before hook pushed, leaving the stack as the caller expects.
        if (ralteTix$pushedItemBone) {
            poses.method_22909();
            ralteTix$pushedItemBone = false;
        }
    }
}
