// Stand-in for Fabric Loader's mod container: the mod's id and the files it ships on the class path.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public class ModContainer {
    private final String id;

    public ModContainer(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    /** The path of a file or folder that the mod ships, if it has one. */
    public Optional<Path> findPath(String file) {
        URL url = ClassLoader.getSystemResource(file);
        if (url == null) {
            return Optional.empty();
        }
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException absent) {
                    FileSystems.newFileSystem(uri, Map.of());
                }
            }
            return Optional.of(Path.of(uri));
        } catch (URISyntaxException | IOException exception) {
            return Optional.empty();
        }
    }
}
