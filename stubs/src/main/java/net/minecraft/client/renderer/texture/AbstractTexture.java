// Stand-in for the game's texture object.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
