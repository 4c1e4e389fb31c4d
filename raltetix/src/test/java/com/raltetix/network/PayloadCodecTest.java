/*
 * Round-trips payloads through the serverbound and clientbound play registries and checks what
 * arrives: out-of-range fields come back clamped or trimmed, and values already in range come back
 * equal. Each test calls host() before its first transmit, and the checks compare whole payloads
 * with equals.
 */
package com.raltetix.network;

import static com.raltetix.HostSupport.host;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltetix.combat.AttackType;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    @Test
    void attackIntentTrimsTargetsAndClampsDepthsAndStrength() {
        host();
        int[] ids = new int[70];
        // 500 held ticks arrive as 200, the 70 ids as 64, the depths -4, 40, 3 as 0, 16, 3, and a
        // NaN strength as 0; the critical flag passes unchanged.
        AttackIntentPayload sent = new AttackIntentPayload(500, ids, new int[]{-4, 40, 3}, Float.NaN, true);
        var received = (AttackIntentPayload) PayloadTypeRegistry.serverboundPlay().transmit(sent);
        assertEquals(200, received.heldTicks());
        assertEquals(64, received.entityIds().length);
        assertArrayEquals(new int[]{0, 16, 3}, received.penetrationDepths());
        assertEquals(0.0F, received.attackStrength());
        assertEquals(true, received.critical());
    }

    @Test
    void receivedValuesAreForcedIntoRange() {
        host();
        var feedback = (HitFeedbackPayload) PayloadTypeRegistry.clientboundPlay()
                .transmit(new HitFeedbackPayload(1, 2, AttackType.SMASH, 9));
        // The last field is sent as 9 and arrives as 3.
        assertEquals(new HitFeedbackPayload(1, 2, AttackType.SMASH, 3), feedback);

        EyeSettingsData eyes = new EyeSettingsData(true, 9, 5, 9, 0, -1, 7, 3, 3, Float.POSITIVE_INFINITY, 5.0F, 400, 200);
        // EyeSettingsData clamps in its own constructor, so eyes holds ranged values before any
        // transmit: the second field's 9 becomes 7, -1 becomes 0 and infinity becomes 0.72.
        assertEquals(new EyeSettingsData(true, 7, 5, 1, 1, 0, 7, 3, 1, 0.72F, 2.0F, 300, 300), eyes);
        UUID id = UUID.randomUUID();
        assertEquals(new EyeSettingsPayload(id, eyes),
                PayloadTypeRegistry.clientboundPlay().transmit(new EyeSettingsPayload(id, eyes)));
        assertEquals(new CombatConfigPayload(false, true),
                PayloadTypeRegistry.clientboundPlay().transmit(new CombatConfigPayload(false, true)));
    }
}
