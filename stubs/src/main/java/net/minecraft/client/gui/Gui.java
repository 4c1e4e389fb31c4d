// Stand-in for the game's in-game interface: holds the open screen. Setting a screen tells the old
// one it is removed and lays out the new one for the window (854 x 480, GUI scale 1).
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private Screen screen;

    public Screen screen() {
        return this.screen;
    }

    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null && old != screen) {
            old.removed();
        }
        if (screen != null) {
            screen.init(WIDTH, HEIGHT);
        }
    }
}
