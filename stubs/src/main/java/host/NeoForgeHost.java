// Host part: what NeoForge does around the mod in NeoForge mode (the launcher's --neoforge flag).
// It reads the mod id from META-INF/neoforge.mods.toml, finds the class of that mod file annotated
// @Mod with that id, creates it with a real mod bus and a ModContainer, and posts the lifecycle
// events that the mod listens to: on the mod bus the registries, payload handlers, key mappings,
// particle providers and pack finders; on the game bus (NeoForge.EVENT_BUS) the commands, the
// server reload listeners at each data reload, and the players logging in and out. The client
// tick event is posted by the game client's tick (Minecraft.tick). Payload handlers, particle
// providers and the wire are the host's one set of tables that both loaders' stand-ins fill.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class NeoForgeHost {
    private final MinecraftServer server;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final ModContainer container = new ModContainer();
    private final Map<PackType, List<Path>> packs = new EnumMap<>(PackType.class);
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private String modId;
    private Object mod;

    NeoForgeHost(MinecraftServer server) {
        this.server = server;
    }

    /** NeoForge mode is on: the launcher's --neoforge flag, or host.loader=neoforge. */
    static boolean selected() {
        return MixinAgent.neoForgeMode();
    }

    /** Loads the mod as NeoForge does, up to the server's start; returns the mod id. */
    String start() {
        ModsToml toml = ModsToml.read();
        if (toml == null || toml.tables("mods").isEmpty()) {
            throw new IllegalStateException("No mod in " + ModsToml.FILE);
        }
        this.modId = toml.tables("mods").getFirst().get("modId");
        this.mod = construct(findModClass(this.modId));

        // The mod bus: the registries take their entries, then the payload handlers, then the
        // client's key mappings and particle providers, then the packs of each type.
        for (var registry : List.of(BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.PARTICLE_TYPE)) {
            this.modBus.post(new RegisterEvent(registry));
        }
        this.modBus.post(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.getDist().isClient()) {
            this.keyMappings.addAll(this.modBus.post(new RegisterKeyMappingsEvent()).mappings());
            this.modBus.post(new RegisterParticleProvidersEvent());
        }
        for (PackType type : List.of(PackType.CLIENT_RESOURCES, PackType.SERVER_DATA)) {
            List<Path> roots = new ArrayList<>();
            for (var finder : this.modBus.post(new AddPackFindersEvent(type)).finders()) {
                if (finder.packType() != type) {
                    continue;
                }
                // The mod's own file holds the pack folder; the namespace names the mod.
                Optional<Path> root = new net.fabricmc.loader.api.ModContainer(finder.packLocation().getNamespace())
                        .findPath(finder.packLocation().getPath()).filter(Files::isDirectory);
                if (root.isPresent()) {
                    roots.add(root.get());
                } else {
                    Host.print("error: no pack folder " + finder.packLocation());
                }
            }
            this.packs.put(type, List.copyOf(roots));
        }

        // The integrated server starts: its commands.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(this.server.getCommands().getDispatcher()));
        return this.modId;
    }

    /** The class of the mod's own file (the class path entry that holds neoforge.mods.toml) annotated @Mod(modId). */
    private static Class<?> findModClass(String modId) {
        URL toml = ClassLoader.getSystemResource(ModsToml.FILE);
        String url = toml.toString();
        String rootUrl = url.substring(0, url.length() - ModsToml.FILE.length());
        try {
            if (rootUrl.startsWith("jar:")) {
                Path jar = Path.of(new java.net.URI(rootUrl.substring("jar:".length(), rootUrl.length() - "!/".length())));
                try (FileSystem files = FileSystems.newFileSystem(jar)) {
                    return findModClass(files.getPath("/"), modId);
                }
            }
            return findModClass(Path.of(new java.net.URI(rootUrl)), modId);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Class<?> findModClass(Path root, String modId) throws IOException {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    String name = modAnnotated(new ClassReader(in), modId);
                    if (name != null) {
                        found.add(name);
                    }
                }
            }
        }
        if (found.size() != 1) {
            throw new IllegalStateException("Expected one @Mod(\"" + modId + "\") class in " + root + ", found " + found);
        }
        try {
            return Class.forName(found.getFirst());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** The class's name when its bytes carry @Mod with the mod id (read without loading it), else null. */
    private static String modAnnotated(ClassReader reader, String modId) {
        String descriptor = Type.getDescriptor(Mod.class);
        String[] value = new String[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                if (!annotation.equals(descriptor)) {
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object annotationValue) {
                        if (name.equals("value")) {
                            value[0] = String.valueOf(annotationValue);
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return modId.equals(value[0]) ? reader.getClassName().replace('/', '.') : null;
    }

    /** Creates the mod through its constructor, handing it the mod bus, its container and the side as it asks. */
    private Object construct(Class<?> modClass) {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException(modClass.getName() + " needs one public constructor");
        }
        Class<?>[] types = constructors[0].getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                arguments[i] = this.modBus;
            } else if (types[i] == ModContainer.class) {
                arguments[i] = this.container;
            } else if (types[i] == Dist.class) {
                arguments[i] = FMLEnvironment.getDist();
            } else {
                throw new IllegalStateException(modClass.getName() + " asks for a " + types[i].getName());
            }
        }
        try {
            return constructors[0].newInstance(arguments);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Cannot create " + modClass.getName(), exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create " + modClass.getName(), exception);
        }
    }

    /** The pack folders that the pack finders added for a pack type. */
    public List<Path> packs(PackType type) {
        return this.packs.getOrDefault(type, List.of());
    }

    /** The server reload listeners that the mod adds at this data reload, in order. */
    List<PreparableReloadListener> serverReloadListeners() {
        return List.copyOf(NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).listeners().values());
    }

    void loggedIn(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    void loggedOut(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /** The mod's config screen over the mod list, from the IConfigScreenFactory on its container. */
    Optional<Screen> configScreen(Screen modList) {
        return this.container.getCustomExtension(IConfigScreenFactory.class)
                .map(factory -> factory.createScreen(this.container, modList));
    }

    public String modId() {
        return this.modId;
    }

    /** The object created from the @Mod class. */
    public Object mod() {
        return this.mod;
    }

    /** The key mappings registered through RegisterKeyMappingsEvent. */
    public List<KeyMapping> keyMappings() {
        return List.copyOf(this.keyMappings);
    }

    public ModContainer container() {
        return this.container;
    }
}
