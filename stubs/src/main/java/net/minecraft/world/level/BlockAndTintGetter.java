// Stand-in for the game's read access to blocks and their tints, which block rendering takes.
package net.minecraft.world.level;

public interface BlockAndTintGetter {
}
