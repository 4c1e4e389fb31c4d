// Host part: what the game and its mod loader do around the mod, in one process as in single
// player. It reads fabric.mod.json, creates and calls the mod's entrypoints, runs the integrated
// server (players joining and leaving, commands, ticks, data reloads over the built-in packs) and
// the client (Client), and prints what the mod sends, logs and shows. In NeoForge mode NeoForgeHost
// starts the mod instead, and the same events reach it through NeoForge's.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;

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
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

public final class Host {
    private static final List<String> PRINTED = new ArrayList<>();
    private static Host instance;
    private final MinecraftServer server = new MinecraftServer();
    private final Client client = new Client();
    private ServerPlayer localPlayer;
    private Object modMenu;
    /** NeoForge mode (the launcher's --neoforge flag): NeoForge's part; null in Fabric mode. */
    private NeoForgeHost neoForge;
    private String movement = "stand";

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

    /** A payload as text: a record's components, arrays spelled out. */
    public static String describe(Object payload) {
        if (!payload.getClass().isRecord()) {
            return String.valueOf(payload);
        }
        StringBuilder text = new StringBuilder(payload.getClass().getSimpleName()).append('[');
        var components = payload.getClass().getRecordComponents();
        for (int i = 0; i < components.length; i++) {
            try {
                Object value = components[i].getAccessor().invoke(payload);
                text.append(i > 0 ? ", " : "").append(components[i].getName()).append('=')
                        .append(value instanceof int[] array ? java.util.Arrays.toString(array) : String.valueOf(value));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return text.append(']').toString();
    }

    /** Every line printed so far. */
    public static synchronized List<String> printed() {
        return List.copyOf(PRINTED);
    }

    public MinecraftServer server() {
        return this.server;
    }

    /** NeoForge's part of the host in NeoForge mode, else null. */
    public NeoForgeHost neoForge() {
        return this.neoForge;
    }

    private Host() {
        floor(this.server.overworld());
    }

    /** The ground: a stone floor at y 63 around the origin, in the server's and the client's level. */
    static void floor(net.minecraft.world.level.Level level) {
        for (int x = -32; x <= 32; x++) {
            for (int z = -32; z <= 32; z++) {
                level.setBlock(new net.minecraft.core.BlockPos(x, 63, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            }
        }
    }

    private void start() {
        if (NeoForgeHost.selected()) {
            this.neoForge = new NeoForgeHost(this.server);
            print("started " + this.neoForge.start() + " on NeoForge");
            reload();
            return;
        }
        JsonObject mod = readModJson();
        String modId = mod.get("id").getAsString();
        FabricLoader.getInstance().addMod(new ModContainer(modId));
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(entrypoint.getAsString())).onInitialize();
        }
        this.client.start(entrypoints);
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("modmenu")) {
            this.modMenu = create(entrypoint.getAsString());
        }
        // The command callback fires once, when the host starts. Fabric fires it each time the
        // server builds its command tree, which happens again on every data reload. Here reload()
        // never fires it again.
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

    static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create entrypoint " + className, exception);
        }
    }

    /**
     * Rereads the vanilla pack and the built-in packs: the server data (tags, then the listeners),
     * then the client's packs.
     */
    public void reload() {
        List<Path> packs = new ArrayList<>();
        new ModContainer("minecraft").findPath("vanilla").ifPresent(packs::add);
        List<Path> clientPacks = new ArrayList<>(packs);
        packs.addAll(modPacks(PackType.SERVER_DATA));
        clientPacks.addAll(modPacks(PackType.CLIENT_RESOURCES));
        PackResources data = new PackResources(packs, PackType.SERVER_DATA);
        // Only item and entity type tags are read and bound. Minecraft's data reload loads the
        // tags of every registry, so tags of any other registry stay unbound in this stub.
        BuiltInRegistries.ITEM.bindTags(tags(data, "item", BuiltInRegistries.ITEM));
        BuiltInRegistries.ENTITY_TYPE.bindTags(tags(data, "entity_type", BuiltInRegistries.ENTITY_TYPE));
        for (var listener : serverReloadListeners()) {
            if (listener instanceof ResourceManagerReloadListener reloadListener) {
                reloadListener.onResourceManagerReload(data);
            }
        }
        // A server data reload in Minecraft leaves the client's resource packs alone. This stub
        // rereads the client's packs in the same call, so every reload here does both.
        this.client.reload(clientPacks);
        print("reloaded " + java.util.stream.Stream.concat(packs.stream(), clientPacks.stream()).distinct().count() + " packs");
    }

    /** The mods' packs of a type: Fabric API's built-in packs, or in NeoForge mode what the pack finders added. */
    private List<Path> modPacks(PackType type) {
        return this.neoForge != null ? this.neoForge.packs(type)
                : ResourceManagerHelper.builtinPacks().stream().map(ResourceManagerHelper.BuiltinPack::root).toList();
    }

    /** Fabric API's server data reload listeners, or in NeoForge mode those of AddServerReloadListenersEvent. */
    private List<? extends net.minecraft.server.packs.resources.PreparableReloadListener> serverReloadListeners() {
        return this.neoForge != null ? this.neoForge.serverReloadListeners()
                : ResourceManagerHelper.get(PackType.SERVER_DATA).listeners();
    }

    private static <T> Map<Identifier, Set<T>> tags(PackResources data, String kind, Registry<T> registry) {
        Map<Identifier, List<String>> entries = new HashMap<>();
        String folder = "tags/" + kind;
        data.listResourceStacks(folder, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            Identifier tag = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length() + 1, path.length() - ".json".length()));
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<String> values = entries.computeIfAbsent(tag, ignored -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        values.clear();
                    }
                    // An object entry gives only its id, and its required flag is never read. Any
                    // id that names nothing is later dropped on its own in resolveTag. Minecraft
                    // instead leaves out the whole tag and logs its missing references when a
                    // required entry names nothing.
                    json.getAsJsonArray("values").forEach(value -> values.add(value.isJsonObject()
                            ? value.getAsJsonObject().get("id").getAsString() : value.getAsString()));
                } catch (IOException | RuntimeException exception) {
                    print("error: tag file " + file + ": " + exception.getMessage());
                }
            }
        });
        Map<Identifier, Set<T>> tags = new HashMap<>();
        entries.keySet().forEach(tag -> tags.put(tag, resolveTag(tag, entries, registry, new HashSet<>())));
        return tags;
    }

    private static <T> Set<T> resolveTag(Identifier tag, Map<Identifier, List<String>> entries, Registry<T> registry, Set<Identifier> seen) {
        Set<T> values = new LinkedHashSet<>();
        if (!seen.add(tag)) {
            return values;
        }
        for (String value : entries.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) {
                values.addAll(resolveTag(Identifier.parse(value.substring(1)), entries, registry, seen));
            } else if (registry.getValue(Identifier.parse(value)) != null) {
                values.add(registry.getValue(Identifier.parse(value)));
            }
        }
        return values;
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
        this.client.mirror(player);
        print(name + " joined" + (op ? " as operator" : ""));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), this.server);
        if (this.neoForge != null) {
            this.neoForge.loggedIn(player);
        }
        return player;
    }

    public void leave(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this.server);
        if (this.neoForge != null) {
            this.neoForge.loggedOut(player);
        }
        this.server.getPlayerList().remove(player);
        this.server.overworld().removeEntity(player);
        this.client.forget(player);
        if (player == this.localPlayer) {
            this.localPlayer = null;
        }
        print(player.getGameProfile().name() + " left");
    }

    /** Each tick: the server's level, what the client learns of it, then the client. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (this.localPlayer != null) {
                move(this.localPlayer);
            }
            List<net.minecraft.world.entity.Entity> before = this.server.overworld().entities();
            this.server.overworld().tick();
            this.client.sync(before);
            before.stream().filter(entity -> !entity.isAlive()).forEach(this.client::forget);
            this.client.tick();
        }
    }

    /**
     * The local player's movement keys, held until changed: it walks, sprints or crouches along its
     * facing, jumps whenever it is on the ground, or swims; standing leaves its motion to die away.
     */
    private void move(ServerPlayer player) {
        double speed = switch (this.movement) {
            case "walk", "swim", "jump" -> 0.1;
            case "sprint" -> 0.28;
            case "crouch" -> 0.03;
            default -> 0.0;
        };
        if (speed > 0.0) {
            Vec3 facing = Vec3.directionFromRotation(0.0F, player.getYRot());
            double vertical = this.movement.equals("jump") && player.onGround() ? 0.42 : player.getDeltaMovement().y;
            player.setDeltaMovement(new Vec3(facing.x * speed, vertical, facing.z * speed));
        }
        player.setSprinting(this.movement.equals("sprint"));
        player.setShiftKeyDown(this.movement.equals("crouch"));
        player.setSwimming(this.movement.equals("swim"));
        this.client.input(new net.minecraft.world.entity.player.Input(speed > 0.0, false, false, false,
                this.movement.equals("jump"), this.movement.equals("crouch"), this.movement.equals("sprint")));
    }

    /** A payload from a player's client reaches the server. */
    public void fromClient(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.receive(player, payload);
    }

    /** A payload from the server reaches a player's client: the local player's is handled by the mod. */
    public void deliverToClient(ServerPlayer player, CustomPacketPayload payload) {
        print("to " + player.getGameProfile().name() + ": " + describe(payload));
        if (player == this.localPlayer) {
            ClientPlayNetworking.receive(payload);
        }
    }

    /** The server player that a client player stands for. */
    public ServerPlayer serverPlayerOf(Player clientPlayer) {
        return this.server.getPlayerList().getPlayers().stream()
                .filter(player -> player.getId() == clientPlayer.getId()).findFirst().orElse(null);
    }

    /** The client's vanilla attack: the server player attacks the server's entity of that id. */
    public void attackFromClient(Player clientPlayer, net.minecraft.world.entity.Entity clientTarget) {
        ServerPlayer player = serverPlayerOf(clientPlayer);
        net.minecraft.world.entity.Entity target = this.server.overworld().getEntity(clientTarget.getId());
        if (player != null && target != null) {
            player.attack(target);
        }
    }

    /** The client's use of an item (on the block hit, or in the air) reaches the server: its player uses it too. */
    public void useFromClient(Player clientPlayer, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        ServerPlayer player = serverPlayerOf(clientPlayer);
        if (player == null) {
            return;
        }
        ItemStack stack = player.getItemInHand(hand);
        // Only the held item is asked, through useOn on a block hit or use otherwise. On a block
        // hit, Minecraft's server first gives the block's own interaction a chance before the
        // item. That step does not happen here.
        var result = hit != null ? stack.getItem().useOn(player.level(), player, hand, hit) : stack.getItem().use(player.level(), player, hand);
        if (result != net.minecraft.world.InteractionResult.PASS) {
            print(player.getGameProfile().name() + " uses " + stack + (hit != null ? " on the block at " + hit.getBlockPos() : "") + ": " + result);
        }
    }

    /** The client's player lets go of the item in use: so does the server's. */
    public void releaseFromClient(Player clientPlayer) {
        ServerPlayer player = serverPlayerOf(clientPlayer);
        if (player != null && player.isUsingItem()) {
            print(player.getGameProfile().name() + " releases " + player.getUseItem() + " after " + player.getTicksUsingItem() + " ticks");
            player.releaseUsingItem();
        }
    }

    /** The client broke a block: the server's level loses it too. */
    public void breakFromClient(Player clientPlayer, net.minecraft.core.BlockPos pos) {
        ServerPlayer player = serverPlayerOf(clientPlayer);
        if (player != null) {
            // The block becomes air at once, with no drops and no game mode or tool checks.
            // Minecraft's server runs its full block-breaking logic instead.
            player.level().setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            print(player.getGameProfile().name() + " breaks the block at " + pos);
        }
    }

    /** The client's player drops its held item: the server player's hand empties. */
    public void dropFromClient(Player clientPlayer, boolean dropStack) {
        ServerPlayer player = serverPlayerOf(clientPlayer);
        if (player != null) {
            print(player.getGameProfile().name() + " drops " + player.getMainHandItem());
            // The whole main-hand stack disappears whatever dropStack says, and no item entity
            // appears in the level. In Minecraft, dropping without the full-stack flag throws out
            // a single item, and what is dropped lands in the world as an item entity.
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /** The client's copy of a server entity (the local player, a remote player or a mob). */
    public net.minecraft.world.entity.Entity clientCopy(net.minecraft.world.entity.Entity serverEntity) {
        return this.client.copyOf(serverEntity);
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
        if (!(BuiltInRegistries.ENTITY_TYPE.getValue(type) instanceof EntityType<?> entityType) || this.localPlayer == null) {
            print("error: cannot spawn " + type);
            return;
        }
        @SuppressWarnings("unchecked")
        Mob mob = new Mob((EntityType<Mob>) entityType, this.server.overworld());
        Vec3 at = this.localPlayer.position().add(this.localPlayer.getLookAngle().scale(2.0));
        mob.setPos(at.x, at.y, at.z);
        this.server.overworld().addFreshEntity(mob);
        this.client.mirror(mob);
        print("spawned " + type + " id " + mob.getId());
    }

    private static void screen() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            print("screen: none");
        } else {
            ScreenText.describe(screen).forEach(Host::print);
        }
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
            case "deop" -> {
                if (player != null) {
                    this.server.getPlayerList().deop(player.getGameProfile());
                    print(words[1] + " is no longer an operator");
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
            case "attack", "release" -> this.client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, words[0].equals("attack"));
            case "use", "unuse" -> this.client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, words[0].equals("use"));
            case "look" -> {
                if (this.localPlayer != null) {
                    this.localPlayer.setXRot(Float.parseFloat(words[1]));
                    if (words.length > 2) {
                        this.localPlayer.setYRot(Float.parseFloat(words[2]));
                    }
                    print(this.localPlayer.getGameProfile().name() + " looks at pitch " + this.localPlayer.getXRot() + ", yaw " + this.localPlayer.getYRot());
                }
            }
            case "key" -> {
                if (!this.client.pressKey(words[1])) {
                    print("error: no key mapping " + words[1]);
                }
            }
            case "screen" -> screen();
            case "move" -> this.movement = words[1];
            case "layers" -> {
                if (this.client.localPlayer() instanceof net.minecraft.client.player.AbstractClientPlayer local) {
                    AnimationHost.describe(local).forEach(Host::print);
                }
            }
            case "click" -> {
                try {
                    ScreenText.click(Minecraft.getInstance().gui.screen(), Integer.parseInt(words[1]));
                } catch (IllegalArgumentException exception) {
                    print("error: " + exception.getMessage());
                }
            }
            case "config" -> {
                Screen parent = Minecraft.getInstance().gui.screen();
                Minecraft.getInstance().gui.setScreen(this.neoForge != null
                        ? this.neoForge.configScreen(parent).orElse(parent)
                        : ((ModMenuApi) this.modMenu).getModConfigScreenFactory().create(parent));
                screen();
            }
            case "skin" -> Minecraft.getInstance().gui.setScreen(
                    new net.minecraft.client.gui.screens.options.SkinCustomizationScreen(Minecraft.getInstance().gui.screen()));
            case "", "quit" -> {
            }
            default -> print("error: unknown event " + line);
        }
    }
}
