// Stand-in for the game's holder of a displayed item.
package net.minecraft.world.entity;

public interface ItemOwner {
}
