// Stand-in for the game's collision context (who is colliding).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public record CollisionContext(Entity entity) {
    public static CollisionContext of(Entity entity) {
        return new CollisionContext(entity);
    }
}
