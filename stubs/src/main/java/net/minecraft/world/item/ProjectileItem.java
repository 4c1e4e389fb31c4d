// Stand-in for the game's marker of items that are thrown as projectiles.
package net.minecraft.world.item;

public interface ProjectileItem {
}
