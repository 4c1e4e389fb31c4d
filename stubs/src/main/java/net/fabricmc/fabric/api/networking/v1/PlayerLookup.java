// Stand-in for Fabric API's player lookups: every other player in the entity's level tracks it.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    public static Collection<ServerPlayer> tracking(Entity entity) {
        return ((ServerLevel) entity.level()).getServer().getPlayerList().getPlayers().stream()
                .filter(player -> player != entity && player.level() == entity.level())
                .toList();
    }
}
