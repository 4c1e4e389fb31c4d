// Stand-in for the game's pack: only where a pack goes in the load order.
package net.minecraft.server.packs.repository;

public class Pack {
    public enum Position {
        BOTTOM
    }
}
