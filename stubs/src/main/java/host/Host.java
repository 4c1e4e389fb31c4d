// Host part: what the game and its mod loader do around the mod, in one process as in single
// player. It reads fabric.mod.json, creates and calls the mod's entrypoints, runs the integrated
// server (players joining and leaving, commands, ticks, data reloads over the built-in packs) and
// prints what the mod sends, logs and shows.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class Host {
    private static final List<String> PRINTED = new ArrayList<>();
    private static Host instance;
    private final MinecraftServer server = new MinecraftServer();
    private ServerPlayer localPlayer;

    private Host() {
    }

    /** The running host; the first call starts the game and the mod. */
    public static synchronized Host instance() {
        if (instance == null) {
            instance = new Host();
            instance.start();
        }
        return instance;
    }

    public static synchronized void print(String line) {
        System.out.println(line);
        PRINTED.add(line);
    }

    /** Every line printed so far. */
    public static synchronized List<String> printed() {
        return List.copyOf(PRINTED);
    }

    public MinecraftServer server() {
        return this.server;
    }

    private void start() {
        JsonObject mod = readModJson();
        String modId = mod.get("id").getAsString();
        FabricLoader.getInstance().addMod(new ModContainer(modId));
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) create(entrypoint.getAsString())).onInitialize();
        }
        CommandRegistrationCallback.EVENT.invoker().register(this.server.getCommands().getDispatcher(),
                new CommandBuildContext() { }, Commands.CommandSelection.INTEGRATED);
        print("started " + modId);
        reload();
    }

    private static JsonObject readModJson() {
        try (Reader reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create entrypoint " + className, exception);
        }
    }

    /** Rereads the server data of the vanilla pack and the built-in packs: tags, then the listeners. */
    public void reload() {
        List<Path> packs = new ArrayList<>();
        new ModContainer("minecraft").findPath("vanilla").ifPresent(packs::add);
        ResourceManagerHelper.builtinPacks().forEach(pack -> packs.add(pack.root()));
        PackResources data = new PackResources(packs, PackType.SERVER_DATA);
        BuiltInRegistries.ITEM.bindTags(itemTags(data));
        for (var listener : ResourceManagerHelper.get(PackType.SERVER_DATA).listeners()) {
            if (listener instanceof ResourceManagerReloadListener reloadListener) {
                reloadListener.onResourceManagerReload(data);
            }
        }
        print("reloaded " + packs.size() + " data packs");
    }

    private static Map<Identifier, Set<Item>> itemTags(PackResources data) {
        Map<Identifier, List<String>> entries = new HashMap<>();
        data.listResourceStacks("tags/item", id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            Identifier tag = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring("tags/item/".length(), path.length() - ".json".length()));
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<String> values = entries.computeIfAbsent(tag, ignored -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        values.clear();
                    }
                    json.getAsJsonArray("values").forEach(value -> values.add(value.isJsonObject()
                            ? value.getAsJsonObject().get("id").getAsString() : value.getAsString()));
                } catch (IOException | RuntimeException exception) {
                    print("error: tag file " + file + ": " + exception.getMessage());
                }
            }
        });
        Map<Identifier, Set<Item>> tags = new HashMap<>();
        entries.keySet().forEach(tag -> tags.put(tag, resolveTag(tag, entries, new HashSet<>())));
        return tags;
    }

    private static Set<Item> resolveTag(Identifier tag, Map<Identifier, List<String>> entries, Set<Identifier> seen) {
        Set<Item> items = new LinkedHashSet<>();
        if (!seen.add(tag)) {
            return items;
        }
        for (String value : entries.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) {
                items.addAll(resolveTag(Identifier.parse(value.substring(1)), entries, seen));
            } else if (BuiltInRegistries.ITEM.getValue(Identifier.parse(value)) != null) {
                items.add(BuiltInRegistries.ITEM.getValue(Identifier.parse(value)));
            }
        }
        return items;
    }

    /** A player joins, three blocks beside the last one; the first one is the local (client) player. */
    public ServerPlayer join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this.server, this.server.overworld(), new GameProfile(id, name));
        player.setPos(0.5 + 3.0 * this.server.getPlayerList().getPlayers().size(), 64.0, 0.5);
        if (op) {
            this.server.getPlayerList().op(player.getGameProfile());
        }
        this.server.getPlayerList().placeNewPlayer(player);
        this.server.overworld().addFreshEntity(player);
        if (this.localPlayer == null) {
            this.localPlayer = player;
        }
        print(name + " joined" + (op ? " as operator" : ""));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), this.server);
        return player;
    }

    public void leave(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this.server);
        this.server.getPlayerList().remove(player);
        this.server.overworld().removeEntity(player);
        if (player == this.localPlayer) {
            this.localPlayer = null;
        }
        print(player.getGameProfile().name() + " left");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.server.overworld().tick();
        }
    }

    /** A payload from a player's client reaches the server. */
    public void fromClient(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.receive(player, payload);
    }

    /** A payload from the server reaches a player's client. */
    public void deliverToClient(ServerPlayer player, CustomPacketPayload payload) {
        print("to " + player.getGameProfile().name() + ": " + payload);
    }

    /** The local player takes an item into the main hand. */
    public void hold(Identifier item) {
        Item value = BuiltInRegistries.ITEM.getValue(item);
        if (value == null || this.localPlayer == null) {
            print("error: cannot hold " + item);
            return;
        }
        this.localPlayer.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(value));
        print(this.localPlayer.getGameProfile().name() + " holds " + item);
    }

    /** A mob of the given type appears two blocks in front of the local player. */
    public void spawn(Identifier type) {
        if (!(EntityType.byId(type) instanceof EntityType<?> entityType) || this.localPlayer == null) {
            print("error: cannot spawn " + type);
            return;
        }
        @SuppressWarnings("unchecked")
        Mob mob = new Mob((EntityType<Mob>) entityType, this.server.overworld());
        Vec3 at = this.localPlayer.position().add(this.localPlayer.getLookAngle().scale(2.0));
        mob.setPos(at.x, at.y, at.z);
        this.server.overworld().addFreshEntity(mob);
        print("spawned " + type + " id " + mob.getId());
    }

    /** One console event, as the launcher reads it. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        ServerPlayer player = words.length > 1 ? this.server.getPlayerList().getPlayerByName(words[1]) : null;
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "leave" -> {
                if (player != null) {
                    leave(player);
                }
            }
            case "command" -> {
                if (player != null && words.length > 2) {
                    this.server.getCommands().performCommand(player.createCommandSourceStack(), words[2]);
                }
            }
            case "reload" -> reload();
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "hold" -> hold(Identifier.parse(words[1]));
            case "spawn" -> spawn(Identifier.parse(words[1]));
            case "", "quit" -> {
            }
            default -> print("error: unknown event " + line);
        }
    }
}
