// Host part: the game client of the one process. It starts the client entrypoints, gives the
// particle providers their sprites, loads the client packs, keeps the client's copies of the
// server's players, mobs and fishing hooks (same ids, state copied each tick), runs the client tick
// and feeds it the player's input.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;

import org.lwjgl.glfw.GLFW;

final class Client {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final Map<Integer, Entity> copies = new HashMap<>();

    void start(JsonObject entrypoints) {
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Host.create(entrypoint.getAsString())).onInitializeClient();
        }
    }

    /** Loads the client packs: the resource manager, particle sprites, animations, reload listeners. */
    void reload(List<Path> packs) {
        ResourceManager assets = new PackResources(packs, PackType.CLIENT_RESOURCES);
        this.minecraft.setResourceManager(assets);
        ParticleProviderRegistry.getInstance().factories().forEach((type, factory) -> {
            SpriteSet sprites = sprites(assets, BuiltInRegistries.PARTICLE_TYPE.getKey(type));
            this.minecraft.particleEngine.register(type, factory.create(sprites));
        });
        AnimationHost.reload(assets);
        for (var listener : ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).listeners()) {
            if (listener instanceof ResourceManagerReloadListener reloadListener) {
                reloadListener.onResourceManagerReload(assets);
            }
        }
        this.minecraft.onResourceLoadFinished();
    }

    /** The sprites that the particle's definition (particles/NAME.json) lists, read from textures/particle/. */
    private static SpriteSet sprites(ResourceManager assets, Identifier particle) {
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        Identifier definition = Identifier.fromNamespaceAndPath(particle.getNamespace(), "particles/" + particle.getPath() + ".json");
        assets.getResource(definition).ifPresent(resource -> {
            try (Reader reader = resource.openAsReader()) {
                for (JsonElement texture : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("textures")) {
                    Identifier name = Identifier.parse(texture.getAsString());
                    Identifier file = Identifier.fromNamespaceAndPath(name.getNamespace(), "textures/particle/" + name.getPath() + ".png");
                    try (InputStream stream = assets.open(file)) {
                        sprites.add(new TextureAtlasSprite(new SpriteContents(name, NativeImage.read(stream))));
                    }
                }
            } catch (IOException | RuntimeException exception) {
                Host.print("error: particle " + particle + ": " + exception.getMessage());
            }
        });
        // The set gives out the first sprite it loaded, or null when none loaded, whatever it is
        // asked for. Minecraft's sprite sets instead choose among all their sprites, either by the
        // particle's age or at random.
        return () -> sprites.isEmpty() ? null : sprites.getFirst();
    }

    /** The client's copy of a server entity that has just appeared. */
    void mirror(Entity entity) {
        if (this.minecraft.level == null) {
            if (!(entity instanceof ServerPlayer player)) {
                return;
            }
            this.minecraft.level = new ClientLevel();
            Host.floor(this.minecraft.level);
            this.minecraft.gameMode = new MultiPlayerGameMode();
            this.minecraft.player = new LocalPlayer(this.minecraft.level, player.getGameProfile());
            this.minecraft.setConnection(new ClientPacketListener());
            add(player, this.minecraft.player);
            for (Entity other : player.level().entities()) {
                if (other != player) {
                    mirror(other);
                }
            }
            return;
        }
        Entity copy = entity instanceof ServerPlayer player
                ? new RemotePlayer(this.minecraft.level, player.getGameProfile())
                : entity instanceof Mob mob ? new Mob((net.minecraft.world.entity.EntityType<Mob>) mob.getType(), this.minecraft.level)
                : entity instanceof FishingHook ? new FishingHook(net.minecraft.world.entity.EntityType.FISHING_BOBBER, this.minecraft.level) : null;
        if (copy != null) {
            add(entity, copy);
        }
    }

    private void add(Entity entity, Entity copy) {
        copy.setId(entity.getId());
        this.copies.put(entity.getId(), copy);
        copyState(entity, copy);
        this.minecraft.level.addFreshEntity(copy);
    }

    /** A server entity is gone; when it is the local player, the client disconnects. */
    void forget(Entity entity) {
        Entity copy = this.copies.remove(entity.getId());
        if (copy == null) {
            return;
        }
        if (copy == this.minecraft.player) {
            this.minecraft.player = null;
            this.minecraft.level = null;
            this.minecraft.gameMode = null;
            this.minecraft.hitResult = null;
            this.minecraft.setConnection(null);
            this.copies.clear();
        } else {
            this.minecraft.level.removeEntity(copy);
        }
    }

    Entity copyOf(Entity entity) {
        return this.copies.get(entity.getId());
    }

    /** What the server knows of each entity reaches its client copy; new entities get one. */
    void sync(List<Entity> serverEntities) {
        for (Entity entity : serverEntities) {
            Entity copy = this.copies.get(entity.getId());
            if (copy != null) {
                copyState(entity, copy);
            } else if (entity.isAlive()) {
                mirror(entity);
            }
        }
    }

    private void copyState(Entity from, Entity to) {
        to.setPos(from.getX(), from.getY(), from.getZ());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setDeltaMovement(from.getDeltaMovement());
        to.setOnGround(from.onGround());
        to.setSprinting(from.isSprinting());
        to.setShiftKeyDown(from.isCrouching());
        to.setSwimming(from.isSwimming());
        to.fallDistance = from.fallDistance;
        to.setInvisible(from.isInvisible());
        if (from instanceof LivingEntity living && to instanceof LivingEntity livingCopy) {
            for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                livingCopy.setItemSlot(slot, living.getItemBySlot(slot));
            }
            livingCopy.setHealth(living.getHealth());
            livingCopy.hurtTime = living.hurtTime;
            livingCopy.yBodyRot = living.yBodyRot;
            livingCopy.yHeadRot = living.yHeadRot;
            livingCopy.setFallFlying(living.isFallFlying());
            if (!living.isUsingItem()) {
                livingCopy.stopUsingItem();
            } else if (!livingCopy.isUsingItem()) {
                livingCopy.startUsingItem(living.getUsedItemHand());
            }
        }
        if (from instanceof Player player && to instanceof Player playerCopy) {
            playerCopy.fishing = player.fishing == null ? null : (FishingHook) this.copies.get(player.fishing.getId());
        }
        if (!from.isAlive()) {
            to.discard();
        }
    }

    /** One client tick, then each player's animations advance. */
    void tick() {
        this.minecraft.tick();
        this.minecraft.renderFrame();
        if (this.minecraft.level != null) {
            for (AbstractClientPlayer player : this.minecraft.level.players()) {
                AnimationHost.tick(player);
            }
        }
    }

    /** A mouse button (attack: left, use: right) goes down or up, through the game's mouse handler. */
    void mouseButton(int button, boolean down) {
        this.minecraft.mouseHandler.onButton(this.minecraft.getWindow().handle(), new MouseButtonInfo(button, 0),
                down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE);
    }

    /** A key mapping is pressed once (down and up). */
    boolean pressKey(String name) {
        for (KeyMapping mapping : KeyMapping.all()) {
            if (mapping.getName().equals(name)) {
                mapping.setDown(true);
                mapping.setDown(false);
                return true;
            }
        }
        return false;
    }

    /** The local player's held movement keys. */
    void input(Input keys) {
        if (this.minecraft.player != null) {
            this.minecraft.player.input.keyPresses = keys;
        }
    }

    Player localPlayer() {
        return this.minecraft.player;
    }
}
