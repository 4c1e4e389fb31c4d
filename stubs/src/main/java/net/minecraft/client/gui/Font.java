// Stand-in for the game's text font. Text is not drawn, so the font holds nothing.
package net.minecraft.client.gui;

public class Font {
}
