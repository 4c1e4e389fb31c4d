// Stand-in for the game's block render layers.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
