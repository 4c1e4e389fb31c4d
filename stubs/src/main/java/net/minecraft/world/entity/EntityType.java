// Stand-in for the game's entity type: its id and the size of its box.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;

public record EntityType<T extends Entity>(Identifier id, float width, float height) {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>(Identifier.withDefaultNamespace("player"), 0.6F, 1.8F);
    public static final EntityType<Mob> ZOMBIE = new EntityType<>(Identifier.withDefaultNamespace("zombie"), 0.6F, 1.95F);

    public static EntityType<? extends Entity> byId(Identifier id) {
        return id.equals(ZOMBIE.id) ? ZOMBIE : null;
    }
}
