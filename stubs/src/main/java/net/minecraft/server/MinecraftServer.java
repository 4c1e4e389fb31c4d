// Stand-in for the game's integrated server: one level, the player list, the command dispatcher
// and the main-thread task queue (tasks run at once, as this host has one thread).
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this);
    private final Commands commands = new Commands();

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public ServerLevel overworld() {
        return this.overworld;
    }

    public Commands getCommands() {
        return this.commands;
    }

    public void execute(Runnable task) {
        task.run();
    }
}
