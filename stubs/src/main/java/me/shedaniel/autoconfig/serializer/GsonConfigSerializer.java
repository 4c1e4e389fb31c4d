// Stand-in for AutoConfig's JSON serializer: the config is the file <name>.json in the config
// folder; a missing or unreadable file gives the defaults.
package me.shedaniel.autoconfig.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import net.fabricmc.loader.api.FabricLoader;

public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Config definition;
    private final Class<T> configClass;

    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.definition = definition;
        this.configClass = configClass;
    }

    private Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(this.definition.name() + ".json");
    }

    @Override
    public void serialize(T config) {
        try {
            // A failed write throws UncheckedIOException here, whereas AutoConfig's serializer
            // throws its own SerializationException.
            Files.createDirectories(getConfigPath().getParent());
            Files.writeString(getConfigPath(), GSON.toJson(config));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public T deserialize() {
        if (!Files.exists(getConfigPath())) {
            return createDefault();
        }
        try {
            T config = GSON.fromJson(Files.readString(getConfigPath()), this.configClass);
            return config == null ? createDefault() : config;
        } catch (IOException | JsonParseException exception) {
            return createDefault();
        }
    }

    @Override
    public T createDefault() {
        try {
            var constructor = this.configClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("No default for " + this.configClass, exception);
        }
    }
}
