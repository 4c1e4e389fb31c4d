/*
 * Picks an attack type from the player's movement state, checked in a fixed priority order, and
 * otherwise alternates the sweep direction for each player.
 */
package com.raltetix.universal.neoforge.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Chooses a melee family from discrete player state. */
public final class AttackSelector {
    private static final Map<UUID, Boolean> NEXT_SWEEP_RIGHT = new ConcurrentHashMap<>();

    private AttackSelector() {
    }

    public static AttackType select(ServerPlayer player) {
        // Being airborne with more than 0.35 blocks fallen wins over crouching, and crouching wins
        // over sprinting forward.
        if (!player.onGround() && player.fallDistance > 0.35F) {
            return AttackType.SMASH;
        }
        if (player.isCrouching()) {
            return AttackType.UPPERCUT;
        }
        if (player.isSprinting() && player.zza > 0.0F) {
            return AttackType.THRUST;
        }

        // The first sweep for a UUID goes right, then left, then right and so on; compute flips
        // the stored flag atomically.
        boolean right = NEXT_SWEEP_RIGHT.compute(player.getUUID(), (ignored, old) -> old == null || !old);
        return right ? AttackType.SWEEP_RIGHT : AttackType.SWEEP_LEFT;
    }
}
