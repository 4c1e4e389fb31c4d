// Stand-in for the game's mouse button event on a screen: the pointer position in screen
// coordinates and the button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return this.buttonInfo.button();
    }
}
