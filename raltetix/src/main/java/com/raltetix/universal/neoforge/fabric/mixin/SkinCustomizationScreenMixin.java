/*
 * Adds a button to the skin customization screen that opens the eye editor, passing that screen in
 * as the parent.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.EyeConfigScreen;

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
	/**
	 * Needed only because the mixin extends Screen; the real class's constructor is what runs.
	 */
	protected SkinCustomizationScreenMixin(Component title) {
		super(title);
	}

	@Inject(method = "addOptions", at = @At("TAIL"))
	private void ralteTix$addConfigButtons(CallbackInfo ci) {
		Screen self = (Screen)(Object)this;
		// The button is 152 wide at x = width − 158, so its right edge sits 6 pixels from the
		// screen edge, 6 pixels from the top.
		addRenderableWidget(Button.builder(Component.translatable("config.vivid_move.eyes.open_editor"), button -> minecraft.gui.setScreen(new EyeConfigScreen(self))).bounds(width - 158, 6, 152, 20).build());
	}
}
