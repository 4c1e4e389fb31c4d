// Stand-in for the game's screen: a titled page of widgets laid out for the window. The game calls
// init(width, height) when the screen is set, so its widgets exist; a mouse click reaches the
// widget under the pointer; drawing does nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private static final Font FONT = new Font();
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<Button> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    /** Lays the screen out for a window of this size: drops the old widgets and adds them again. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = FONT;
        this.width = width;
        this.height = height;
        this.children.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        this.children.add(widget);
        return widget;
    }

    /** The widgets in the order they were added. */
    public List<Button> children() {
        return Collections.unmodifiableList(this.children);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** The first widget under the pointer that takes the click handles it. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Button widget : List.copyOf(this.children)) {
            if (widget.mouseClicked(event, doubleClick)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    /** Closing a screen leaves the game without one. */
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    /** Called when another screen replaces this one, or it is closed. */
    public void removed() {
    }
}
