// Stand-in for the game's reload listener type.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
