/*
 * Runs at the end of onButton and forwards raw left-button transitions to RalteTixClientCore;
 * every other button returns at once.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.RalteTixClientCore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {
    @Shadow @Final private Minecraft minecraft;

    @Inject(method = "onButton", at = @At("TAIL"))
    private void ralteTix$rawLeftButton(long window, MouseButtonInfo button, int action, CallbackInfo info) {
        if (button.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        // An action of 1 calls rawLeftPressed and 0 calls rawLeftReleased; any other action value
        // makes no call.
        if (action == 1) {
            RalteTixClientCore.rawLeftPressed(minecraft);
        } else if (action == 0) {
            RalteTixClientCore.rawLeftReleased(minecraft);
        }
    }
}
