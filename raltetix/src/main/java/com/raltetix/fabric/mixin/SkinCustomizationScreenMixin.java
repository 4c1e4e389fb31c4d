/*
 * Appends a button to the skin customization options screen that opens EyeConfigScreen, with this
 * screen passed as its parent so the editor can return to it. The class extends Screen so that
 * addRenderableWidget, minecraft and width resolve against the target.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.EyeConfigScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.SkinCustomizationScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkinCustomizationScreen.class)
abstract class SkinCustomizationScreenMixin extends Screen {
    protected SkinCustomizationScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "addOptions", at = @At("TAIL"))
    private void ralteTix$addConfigButtons(CallbackInfo ci) {
        Screen screen = (Screen)(Object)this;
        addRenderableWidget(Button.builder(
                        Component.translatable("config.vivid_move.eyes.open_editor"),
                        button -> minecraft.gui.setScreen(new EyeConfigScreen(screen)))
                .bounds(width - 158, 6, 152, 20).build());
    }
}
