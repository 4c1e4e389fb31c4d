// Stand-in for the game's server-side player and its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /** Operators get every permission; other players none. */
    public CommandSourceStack createCommandSourceStack() {
        boolean op = this.server.getPlayerList().isOp(getGameProfile());
        // All or nothing, fixed when the stack is made; the game grants the operator's configured
        // permission level instead.
        return new CommandSourceStack(this.server, this, permission -> op);
    }
}
