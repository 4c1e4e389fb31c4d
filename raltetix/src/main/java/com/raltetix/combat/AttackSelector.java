/*
 * Chooses a player's next attack from how they move, testing airborne falling, then crouching,
 * then sprinting forward, so a falling crouched player smashes.
 */
package com.raltetix.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class AttackSelector {
    private static final Map<UUID, Boolean> NEXT_SWEEP_RIGHT = new ConcurrentHashMap<>();

    private AttackSelector() {
    }

    public static AttackType select(ServerPlayer player) {
        if (!player.onGround() && player.fallDistance > 0.35F) {
            return AttackType.SMASH;
        }
        if (player.isCrouching()) {
            return AttackType.UPPERCUT;
        }
        if (player.isSprinting() && player.zza > 0.0F) {
            return AttackType.THRUST;
        }

        // Flips a per-player flag stored by UUID; a player with no entry gets right first, then
        // left, right and so on.
        boolean right = NEXT_SWEEP_RIGHT.compute(player.getUUID(), (ignored, old) -> old == null || !old);
        return right ? AttackType.SWEEP_RIGHT : AttackType.SWEEP_LEFT;
    }
}
