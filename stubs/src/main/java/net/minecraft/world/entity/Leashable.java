// Stand-in for the game's leashable entities.
package net.minecraft.world.entity;

public interface Leashable {
    Entity getLeashHolder();
}
