// Stand-in for the game's entity type: its id and the size of its box; the types are registered in
// BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", 0.6F, 1.8F);
    public static final EntityType<Mob> ZOMBIE = register("zombie", 0.6F, 1.95F);
    public static final EntityType<Mob> SKELETON = register("skeleton", 0.6F, 1.99F);
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW = register("arrow", 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.ThrownTrident> TRIDENT = register("trident", 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.projectile.FishingHook> FISHING_BOBBER = register("fishing_bobber", 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.vehicle.boat.AbstractBoat> OAK_BOAT = register("oak_boat", 1.375F, 0.5625F);
    public static final EntityType<net.minecraft.world.entity.vehicle.minecart.AbstractMinecart> MINECART = register("minecart", 0.98F, 0.7F);
    public static final EntityType<Entity> ITEM = register("item", 0.25F, 0.25F);
    /**
     * Only the box size is kept; the game's type also holds a factory, a category and an eye
     * height.
     */
    private final float width;
    private final float height;

    private EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Called by BuiltInRegistries so the types are registered before the first lookup. */
    public static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>(width, height));
    }

    public float width() {
        return this.width;
    }

    public float height() {
        return this.height;
    }

    public Holder<EntityType<?>> builtInRegistryHolder() {
        // A new holder is built on each call, unlike the game, which keeps one reference holder
        // per type.
        return new Holder<>(ResourceKey.create(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE.getKey(this)), this,
                BuiltInRegistries.ENTITY_TYPE);
    }
}
