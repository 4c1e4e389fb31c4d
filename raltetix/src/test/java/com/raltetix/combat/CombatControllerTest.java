/*
 * Drives the server combat controller end to end with client payloads and checks mob health,
 * hunger and the feedback messages sent back to the attacker. Each test joins a player and places
 * mobs at given distances along its facing with mobInFrontOf. It then takes a mark of the outgoing
 * message log, sends an AttackIntentPayload, and reads only the messages to that player sent after
 * the mark.
 */
package com.raltetix.combat;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.mark;
import static com.raltetix.HostSupport.mobInFrontOf;
import static com.raltetix.HostSupport.sentTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.HostSupport;
import com.raltetix.network.AttackIntentPayload;
import com.raltetix.network.ChargeStartPayload;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CombatControllerTest {
    private ServerPlayer player;

    @AfterEach
    void reset() {
        // Resets the shared host after every test so one test's players and mobs do not carry into
        // the next.
        HostSupport.reset();
    }

    @Test
    void thrustPassesThroughTheFirstTargetAtHalfDamage() {
        this.player = host().join("Thruster", false);
        this.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Mob near = mobInFrontOf(this.player, 2.0);
        Mob far = mobInFrontOf(this.player, 3.0);
        // Announces a THRUST charge before the intent, so the intent is handled as that attack
        // type.
        host().fromClient(this.player, new ChargeStartPayload(AttackType.THRUST));
        // Taken after the charge start so sentTo returns only what the intent produced.
        int mark = mark();
        host().fromClient(this.player, new AttackIntentPayload(0, new int[]{near.getId(), far.getId()}, new int[0], 1.0F, false));
        // With 7 × 1.1 = 7.7 damage, the first target drops to 20 − 7.7 = 12.3. The second, hit
        // through the first at half damage, drops to 20 − 3.85 = 16.15.
        assertEquals(20.0F - 7.0F * 1.1F, near.getHealth(), 1.0E-4F);
        assertEquals(20.0F - 7.0F * 1.1F * 0.5F, far.getHealth(), 1.0E-4F);
        List<String> sent = sentTo(mark, "Thruster");
        // Feedback arrives in target order, near before far, each with impact wave mode 1.
        assertTrue(sent.get(0).endsWith("targetId=" + near.getId() + ", attackType=THRUST, impactWaveMode=1]"), sent.toString());
        assertTrue(sent.get(1).endsWith("targetId=" + far.getId() + ", attackType=THRUST, impactWaveMode=1]"), sent.toString());
        // Only the first target's hit costs hunger.
        assertEquals(0.1F, this.player.getFoodData().getExhaustionLevel(), 1.0E-6F);
    }

    @Test
    void fallingMaceSmashesWithTheStrongestWaveAndMissesWhatIsBehind() {
        this.player = host().join("Smasher", false);
        this.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MACE));
        Mob ahead = mobInFrontOf(this.player, 2.0);
        Mob behind = mobInFrontOf(this.player, -2.0);
        // Airborne with a fall distance of 6 and moving down, the mace attack is chosen as a SMASH
        // without any charge payload.
        this.player.setOnGround(false);
        this.player.fallDistance = 6.0;
        this.player.setDeltaMovement(new Vec3(0.0, -0.5, 0.0));
        int mark = mark();
        host().fromClient(this.player, new AttackIntentPayload(0, new int[]{ahead.getId(), behind.getId()}, new int[0], 1.0F, false));
        // The mob two blocks behind stays at full health even though its id is in the intent's
        // target list.
        assertEquals(20.0F, behind.getHealth());
        List<String> sent = sentTo(mark, "Smasher");
        // Exactly two messages: a hit on the mob ahead with impact wave mode 3, then a SMASH
        // message at phase 1.
        assertEquals(2, sent.size(), sent.toString());
        assertTrue(sent.get(0).endsWith("targetId=" + ahead.getId() + ", attackType=SMASH, impactWaveMode=3]"), sent.toString());
        assertTrue(sent.get(1).contains("attackType=SMASH, phase=1"));
    }
}
