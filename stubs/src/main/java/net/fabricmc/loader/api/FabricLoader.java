// Stand-in for Fabric Loader: the loaded mods and the game's folders (the game folder is the
// system property host.gameDir, "run" by default).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public void addMod(ModContainer container) {
        this.mods.put(container.id(), container);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(this.mods.get(id));
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("host.gameDir", "run")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
