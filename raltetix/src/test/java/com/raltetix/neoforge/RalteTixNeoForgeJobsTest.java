/*
 * Runs the server jobs through NeoForge's code paths. These are login config and eye replay, the
 * operator-only combat command, eye relay and refusal of config updates from non-operators. It
 * adds one full client-driven melee round trip. As in the other host tests, each step is judged
 * from the log lines after a mark, and HostSupport.reset runs after every test.
 */
package com.raltetix.neoforge;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.mark;
import static com.raltetix.HostSupport.mobInFrontOf;
import static com.raltetix.HostSupport.player;
import static com.raltetix.HostSupport.sentTo;
import static com.raltetix.HostSupport.since;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.HostSupport;
import com.raltetix.config.RalteTixServerConfig;
import com.raltetix.network.EyeSettingsData;
import com.raltetix.network.EyeSettingsUpdatePayload;
import com.raltetix.network.ServerConfigUpdatePayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** NeoForge mode (host.loader=neoforge, a JVM of its own): the server and client jobs through NeoForge's paths. */
class RalteTixNeoForgeJobsTest {
    /**
     * A shared eye setup, compared back only through its toString in relayed payloads.
     */
    private static final EyeSettingsData EYES = new EyeSettingsData(true, 1, 2, 3, 2, 2, 2, 1, 1, 0.5F, 0.4F, 40, 80);

    @AfterEach
    void reset() {
        HostSupport.reset();
    }

    @Test
    void loginSendsCombatConfigAndOtherPlayersEyesUntilTheyLogOut() {
        // A non-null NeoForge handle confirms the host is running in NeoForge mode.
        assertNotNull(host().neoForge());
        host().handle("join Ann op");
        host().handle("join Bob");
        host().fromClient(player("Ann"), new EyeSettingsUpdatePayload(EYES));
        host().fromClient(player("Bob"), new EyeSettingsUpdatePayload(EYES));
        // The mark comes after both eye updates, so only what Cal receives on joining is counted.
        int mark = mark();
        host().handle("join Cal");
        List<String> toCal = sentTo(mark, "Cal");
        // Cal joins without op here, so canEdit is false. The three lines are the config plus the
        // eyes of Ann and Bob.
        assertEquals("CombatConfigPayload[enabled=true, canEdit=false]", toCal.getFirst());
        assertEquals(3, toCal.size(), toCal.toString());

        host().handle("leave Ann");
        mark = mark();
        host().handle("join Dee");
        List<String> toDee = sentTo(mark, "Dee");
        // After Ann logs out only Bob's eyes remain, so Dee gets the config plus one entry.
        assertEquals(2, toDee.size(), toDee.toString());
        assertTrue(toDee.get(1).contains(player("Bob").getUUID().toString()));
    }

    @Test
    void combatCommandIsForOperatorsOnly() {
        host().handle("join Eve op");
        host().handle("join Fay");
        int mark = mark();
        host().handle("command Fay raltetix combat disable");
        assertTrue(RalteTixServerConfig.specialCombatEnabled());
        // The non-operator's attempt yields the unknown-command chat and leaves the flag enabled.
        assertTrue(since(mark).getLast().startsWith("chat to Fay: Unknown or incomplete command"));
        host().handle("command Eve raltetix combat disable");
        assertFalse(RalteTixServerConfig.specialCombatEnabled());
        // The operator's disable reaches each player with their own canEdit value.
        assertEquals(List.of("CombatConfigPayload[enabled=false, canEdit=true]"), sentTo(mark, "Eve"));
        assertEquals(List.of("CombatConfigPayload[enabled=false, canEdit=false]"), sentTo(mark, "Fay"));
        assertTrue(since(mark).contains("chat to Eve: Vivid Move special combat disabled"));
    }

    @Test
    void meleeAttackGoesThroughTheServerAndBack() {
        ServerPlayer gus = host().join("Gus", false);
        host().join("Hal", false);
        // Two ticks run before the client screen is set to null and the attack is simulated
        // through the client.
        host().tick(2);
        Minecraft.getInstance().gui.setScreen(null);
        gus.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Mob mob = mobInFrontOf(gus, 2.0);
        // One tick after spawning the mob, before the mark.
        host().tick(1);
        int mark = mark();
        host().handle("attack");
        host().tick(1);
        host().handle("release");
        // Only client-sent packets and server-to-player payloads are kept, so chat, sounds and
        // other log lines do not shift the indexes below.
        List<String> lines = since(mark).stream().filter(line -> line.startsWith("client sends") || line.startsWith("to ")).toList();
        // Expected order: the client's charge start, phase-0 animation to Gus then Hal, the
        // client's attack intent naming the mob, hit feedback to Gus then Hal, and finally Gus's
        // phase-1 release.
        assertTrue(lines.get(0).startsWith("client sends: ChargeStartPayload"), lines.toString());
        assertTrue(lines.get(1).startsWith("to Gus: AttackAnimationPayload") && lines.get(1).contains("phase=0"), lines.toString());
        assertTrue(lines.get(2).startsWith("to Hal: AttackAnimationPayload") && lines.get(2).contains("phase=0"), lines.toString());
        assertTrue(lines.get(3).contains("AttackIntentPayload[heldTicks=0, entityIds=[" + mob.getId() + "]"), lines.toString());
        assertTrue(lines.get(4).startsWith("to Gus: HitFeedbackPayload"), lines.toString());
        assertTrue(lines.get(5).startsWith("to Hal: HitFeedbackPayload"), lines.toString());
        assertTrue(lines.get(6).startsWith("to Gus: AttackAnimationPayload") && lines.get(6).contains("phase=1"), lines.toString());
        // Only that some damage landed is checked, not the exact amount.
        assertTrue(mob.getHealth() < 20.0F);
    }

    @Test
    void eyeSettingsAreRelayedToEveryoneButTheSender() {
        ServerPlayer kim = host().join("Kim", false);
        host().join("Lou", false);
        host().join("Max", false);
        int mark = mark();
        host().fromClient(kim, new EyeSettingsUpdatePayload(EYES));
        // Built from EYES' toString, so equality shows the settings arrived unchanged with the
        // sender's UUID.
        String relayed = "EyeSettingsPayload[playerId=" + kim.getUUID() + ", settings=" + EYES + "]";
        assertEquals(List.of(relayed), sentTo(mark, "Lou"));
        assertEquals(List.of(relayed), sentTo(mark, "Max"));
        // The sender is left out of the relay.
        assertEquals(List.of(), sentTo(mark, "Kim"));
    }

    @Test
    void serverConfigUpdateFromANonOperatorIsRefused() {
        ServerPlayer ned = host().join("Ned", false);
        ServerPlayer oli = host().join("Oli", true);
        int mark = mark();
        host().fromClient(ned, new ServerConfigUpdatePayload(false));
        assertTrue(RalteTixServerConfig.specialCombatEnabled());
        // The refused sender still gets the current config back; the operator hears nothing.
        assertEquals(List.of("CombatConfigPayload[enabled=true, canEdit=false]"), sentTo(mark, "Ned"));
        assertEquals(List.of(), sentTo(mark, "Oli"));

        mark = mark();
        host().fromClient(oli, new ServerConfigUpdatePayload(false));
        // The operator's update takes effect and reaches the other player with canEdit=false.
        assertFalse(RalteTixServerConfig.specialCombatEnabled());
        assertEquals(List.of("CombatConfigPayload[enabled=false, canEdit=false]"), sentTo(mark, "Ned"));
    }
}
