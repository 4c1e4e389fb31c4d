// Stand-in for the game's screen drawing target. Nothing is drawn: every call does nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {
    }

    public void blit(Identifier texture, int x, int y, int width, int height, float u0, float v0, float u1, float v1) {
    }
}
