// Stand-in for the game's pack source: where a pack comes from (built into the game or a mod).
package net.minecraft.server.packs.repository;

public final class PackSource {
    public static final PackSource BUILT_IN = new PackSource();

    private PackSource() {
    }
}
