// Stand-in for the game's named permission.
package net.minecraft.server.permissions;

public record Permission(String name) {
}
