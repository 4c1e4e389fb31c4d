// Stand-in for the game's permissions that the project names.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands.gamemaster");

    private Permissions() {
    }
}
