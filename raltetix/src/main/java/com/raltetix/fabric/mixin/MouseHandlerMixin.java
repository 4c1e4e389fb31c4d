/*
 * Watches raw mouse button callbacks and, after vanilla has handled each one, reports left-button
 * presses and releases to the client core.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.RalteTixClientCore;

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

/** Forwards raw left mouse button presses and releases. */
@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {
    /**
     * Shadows the handler's client instance, which is passed to the core with each event.
     */
    @Shadow @Final private Minecraft minecraft;

    @Inject(method = "onButton", at = @At("TAIL"))
    private void ralteTix$rawLeftButton(
            long handle,
            MouseButtonInfo input,
            int action,
            CallbackInfo callback
    ) {
        // Button 0 is GLFW's left mouse button; every other button returns early.
        if (input.button() != 0) return;
        // Actions other than press and release, such as GLFW_REPEAT, are ignored.
        if (action == GLFW.GLFW_PRESS) {
            RalteTixClientCore.rawLeftPressed(minecraft);
        } else if (action == GLFW.GLFW_RELEASE) {
            RalteTixClientCore.rawLeftReleased(minecraft);
        }
    }
}
