// Stand-in for Fabric API's resource helper: the built-in packs that mods ship, and the reload
// listeners of each pack type, which the host reads on every reload.
package net.fabricmc.fabric.api.resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
    private static final List<BuiltinPack> BUILTIN_PACKS = new ArrayList<>();
    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, ignored -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        this.listeners.add(listener);
    }

    public List<IdentifiableResourceReloadListener> listeners() {
        return List.copyOf(this.listeners);
    }

    /** Registers the mod's folder resourcepacks/PATH as a pack; false when the mod has no such folder. */
    public static boolean registerBuiltinResourcePack(Identifier id, ModContainer container, Component displayName,
            ResourcePackActivationType activationType) {
        Optional<Path> root = container.findPath("resourcepacks/" + id.getPath()).filter(Files::isDirectory);
        root.ifPresent(path -> BUILTIN_PACKS.add(new BuiltinPack(id, path, displayName, activationType)));
        return root.isPresent();
    }

    public static List<BuiltinPack> builtinPacks() {
        return List.copyOf(BUILTIN_PACKS);
    }

    public record BuiltinPack(Identifier id, Path root, Component displayName, ResourcePackActivationType activationType) {
    }
}
