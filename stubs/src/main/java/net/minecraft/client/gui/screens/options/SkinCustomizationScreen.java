// Stand-in for the game's skin customization options screen. init() adds its options through
// addOptions(), which the mod's mixin extends, and a Done button back to the screen it came from.
// The skin part toggles themselves are left out: nothing in the project reads them.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SkinCustomizationScreen extends Screen {
    private final Screen lastScreen;

    public SkinCustomizationScreen(Screen lastScreen) {
        super(Component.literal("Skin Customization"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        addOptions();
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(this.width / 2 - 100, this.height - 27, 200, 20).build());
    }

    protected void addOptions() {
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.lastScreen);
    }
}
