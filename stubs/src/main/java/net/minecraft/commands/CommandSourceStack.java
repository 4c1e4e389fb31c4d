// Stand-in for the game's command source: who runs the command, with which permissions, and where
// its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public PermissionSet permissions() {
        return this.permissions;
    }

    /** Tells the source; with broadcastToAdmins, the other operators see it too. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        // Prints through the host rather than sending chat, and skips the game's checks for silent
        // sources and the command feedback game rule.
        host.Host.print("chat to " + this.player.getGameProfile().name() + ": " + text.getString());
        if (broadcastToAdmins) {
            for (ServerPlayer other : this.server.getPlayerList().getPlayers()) {
                if (other != this.player && this.server.getPlayerList().isOp(other.getGameProfile())) {
                    host.Host.print("chat to " + other.getGameProfile().name() + ": [" + this.player.getGameProfile().name() + ": " + text.getString() + "]");
                }
            }
        }
    }

    public void sendFailure(Component message) {
        host.Host.print("chat to " + this.player.getGameProfile().name() + ": " + message.getString());
    }
}
