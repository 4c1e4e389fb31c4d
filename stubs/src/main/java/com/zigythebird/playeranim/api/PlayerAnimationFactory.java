// Stand-in for the player animation library's layer factory: makes the animation layer that a
// controller id gets on each player, and the registry of those factories with their priorities.
package com.zigythebird.playeranim.api;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface PlayerAnimationFactory {
    /** The factories every player's animation stack is built from, when it is first asked for. */
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    /** The layer for this player, or null for none. */
    IAnimation invoke(Player avatar);

    final class FactoryHolder {
        record Registration(int priority, PlayerAnimationFactory factory) {
        }

        private final Map<Identifier, Registration> factories = new LinkedHashMap<>();

        FactoryHolder() {
        }

        /** Registers the factory under the id; a second registration of an id replaces the first. */
        public void registerFactory(Identifier id, int priority, PlayerAnimationFactory factory) {
            this.factories.put(id, new Registration(priority, factory));
        }

        Map<Identifier, Registration> factories() {
            return new LinkedHashMap<>(this.factories);
        }
    }
}
