// Stand-in for the game's resource manager over the enabled packs.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /**
     * Every file under the given folder of each namespace, by id (the path keeps the folder); a
     * later pack's file replaces an earlier one's.
     */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    default Optional<Resource> getResource(Identifier id) {
        int slash = id.getPath().lastIndexOf('/');
        String folder = slash < 0 ? "" : id.getPath().substring(0, slash);
        return Optional.ofNullable(listResources(folder, id::equals).get(id));
    }

    /** Every pack's file of this id, in pack order. */
    default List<Resource> getResourceStack(Identifier id) {
        return getResource(id).stream().toList();
    }

    default InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
