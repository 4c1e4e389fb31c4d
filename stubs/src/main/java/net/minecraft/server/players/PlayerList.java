// Stand-in for the game's online player list and operator list.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(this.players);
    }

    /**
     * Exact name match here; the game ignores case.
     */
    public ServerPlayer getPlayerByName(String name) {
        return this.players.stream().filter(player -> player.getGameProfile().name().equals(name)).findFirst().orElse(null);
    }

    public void placeNewPlayer(ServerPlayer player) {
        this.players.add(player);
    }

    public void remove(ServerPlayer player) {
        this.players.remove(player);
    }

    /**
     * Kept in memory only, unlike the game's saved op list.
     */
    public void op(GameProfile profile) {
        this.ops.add(profile.id());
    }

    public void deop(GameProfile profile) {
        this.ops.remove(profile.id());
    }

    public boolean isOp(GameProfile profile) {
        return this.ops.contains(profile.id());
    }
}
