// Stand-in for the player animation library's access point: each client player's animation stack,
// made on first use from the registered factories, and its layers by controller id.
package com.zigythebird.playeranim.api;

import java.util.Map;
import java.util.WeakHashMap;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, AvatarAnimManager> MANAGERS = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    /**
     * The player's animation stack. The first call makes it with one layer for each registered
     * factory that gives one; factories registered later do not reach existing stacks.
     */
    public static AvatarAnimManager getPlayerAnimManager(AbstractClientPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException("No player to animate");
        }
        AvatarAnimManager manager = MANAGERS.get(player);
        if (manager == null) {
            manager = new AvatarAnimManager();
            for (Map.Entry<Identifier, PlayerAnimationFactory.FactoryHolder.Registration> entry
                    : PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories().entrySet()) {
                IAnimation layer = entry.getValue().factory().invoke(player);
                if (layer != null) {
                    manager.addAnimLayer(entry.getKey(), entry.getValue().priority(), layer);
                }
            }
            MANAGERS.put(player, manager);
        }
        return manager;
    }

    /** The player's layer of that controller id, or null when no factory made one. */
    public static IAnimation getPlayerAnimationLayer(AbstractClientPlayer player, Identifier id) {
        return getPlayerAnimManager(player).getLayer(id);
    }
}
