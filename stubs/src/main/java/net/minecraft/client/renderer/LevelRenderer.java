// Stand-in for the game's level renderer (nothing is drawn).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
