// Stand-in for the game's resource manager over the enabled packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /**
     * Every file under the given folder of each namespace, by id (the path keeps the folder); a
     * later pack's file replaces an earlier one's.
     */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
