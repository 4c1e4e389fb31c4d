// Stand-in for the game's namespaced id ("namespace:path"); a missing namespace is "minecraft".
package net.minecraft.resources;

public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    public static Identifier parse(String value) {
        int colon = value.indexOf(':');
        return colon < 0 ? withDefaultNamespace(value) : new Identifier(value.substring(0, colon), value.substring(colon + 1));
    }

    /** The id, or null when the parts are not valid. */
    public static Identifier tryBuild(String namespace, String path) {
        return tryParse(namespace + ":" + path);
    }

    /** The id, or null when the text is not a valid id. */
    public static Identifier tryParse(String value) {
        Identifier id = parse(value);
        return id.namespace.matches("[a-z0-9_.-]+") && id.path.matches("[a-z0-9_./-]+") ? id : null;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public int compareTo(Identifier other) {
        int byPath = this.path.compareTo(other.path);
        return byPath != 0 ? byPath : this.namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
