// Host part: the resource manager over the enabled packs of one pack type, in load order (the
// game's vanilla pack first, then the mods' built-in packs).
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class PackResources implements ResourceManager {
    private final List<Path> packRoots;
    private final PackType type;

    PackResources(List<Path> packRoots, PackType type) {
        this.packRoots = packRoots;
        this.type = type;
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> resources = new LinkedHashMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> resources.put(id, stack.getLast()));
        return resources;
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        int slash = id.getPath().lastIndexOf('/');
        return listResourceStacks(slash < 0 ? "" : id.getPath().substring(0, slash), id::equals).getOrDefault(id, List.of());
    }

    /** Every pack's file for each id, in pack order. */
    Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> stacks = new LinkedHashMap<>();
        for (Path root : this.packRoots) {
            Path typeRoot = root.resolve(this.type.getDirectory());
            // Only folder packs are read. A root that is a zip file is not a directory, so it is
            // skipped here as if it had no files, whereas the game opens zip packs too.
            if (!Files.isDirectory(typeRoot)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(typeRoot)) {
                for (Path namespace : namespaces.sorted().toList()) {
                    Path folder = namespace.resolve(path);
                    if (!Files.isDirectory(folder)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                            String relative = namespace.relativize(file).toString().replace('\\', '/');
                            Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""), relative);
                            if (filter.test(id)) {
                                stacks.computeIfAbsent(id, ignored -> new ArrayList<>()).add(new Resource(root.getFileName().toString().replace("/", ""), file));
                            }
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return stacks;
    }
}
