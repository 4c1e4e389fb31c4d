/*
 * Drives the mod's server side on a test host: players join and leave through text commands passed
 * to handle, client packets are injected with fromClient, and outcomes are read back from the
 * host's log. Each test takes a mark before the step under test. It then reads only the lines
 * since that mark, so earlier joins and relays don't skew the counts. Tests flip the static combat
 * flag in RalteTixServerConfig. HostSupport.reset runs after each one, and later tests assume
 * combat starts enabled.
 */
package com.raltetix.fabric;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.mark;
import static com.raltetix.HostSupport.mobInFrontOf;
import static com.raltetix.HostSupport.player;
import static com.raltetix.HostSupport.sentTo;
import static com.raltetix.HostSupport.since;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.HostSupport;
import com.raltetix.combat.AttackType;
import com.raltetix.config.RalteTixServerConfig;
import com.raltetix.network.AttackIntentPayload;
import com.raltetix.network.ChargeStartPayload;
import com.raltetix.network.EyeSettingsData;
import com.raltetix.network.EyeSettingsUpdatePayload;
import com.raltetix.network.ServerConfigUpdatePayload;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RalteTixFabricServerTest {
    /**
     * One fixed eye setup shared by every test. It is only compared back through its own toString
     * in relayed payloads, so its values matter only as a round trip.
     */
    private static final EyeSettingsData EYES = new EyeSettingsData(true, 1, 2, 3, 2, 2, 2, 1, 1, 0.5F, 0.4F, 40, 80);

    @AfterEach
    void reset() {
        HostSupport.reset();
    }

    @Test
    void joinSendsCombatConfigAndOtherPlayersEyesUntilTheyLeave() {
        host().handle("join Ann op");
        host().handle("join Bob");
        host().fromClient(player("Ann"), new EyeSettingsUpdatePayload(EYES));
        host().fromClient(player("Bob"), new EyeSettingsUpdatePayload(EYES));
        // The mark is taken after Ann's and Bob's eye updates, so their relays to each other are
        // not counted as messages to Cal.
        int mark = mark();
        host().handle("join Cal op");
        List<String> toCal = sentTo(mark, "Cal");
        // Cal joins as an operator, so the first payload to Cal has canEdit=true; the config
        // always comes before any eye settings.
        assertEquals("CombatConfigPayload[enabled=true, canEdit=true]", toCal.getFirst());
        // Three lines are the config plus one eye-settings entry for each earlier player who sent
        // settings (Ann and Bob). Cal's own settings are never echoed back.
        assertEquals(3, toCal.size(), toCal.toString());
        assertTrue(toCal.stream().anyMatch(line -> line.contains(player("Ann").getUUID().toString())));
        assertFalse(toCal.stream().anyMatch(line -> line.contains(player("Cal").getUUID().toString())));

        host().handle("leave Ann");
        mark = mark();
        host().handle("join Dee");
        List<String> toDee = sentTo(mark, "Dee");
        assertEquals("CombatConfigPayload[enabled=true, canEdit=false]", toDee.getFirst());
        // After Ann leaves, Dee gets two lines: the config (canEdit=false, since Dee is no
        // operator) and Bob's eyes. Ann's entry was dropped when Ann left.
        assertEquals(2, toDee.size(), toDee.toString());
        assertTrue(toDee.get(1).contains(player("Bob").getUUID().toString()));
    }

    @Test
    void combatCommandIsForOperatorsOnly() throws Exception {
        host().handle("join Eve op");
        host().handle("join Fay");
        int mark = mark();
        // A non-operator cannot even see the command. The host answers with the unknown-command
        // chat, the flag stays enabled and nothing is broadcast to Eve.
        host().handle("command Fay raltetix combat disable");
        assertTrue(RalteTixServerConfig.specialCombatEnabled());
        assertEquals(List.of(), sentTo(mark, "Eve"));
        assertTrue(since(mark).getLast().startsWith("chat to Fay: Unknown or incomplete command"));

        host().handle("command Eve raltetix combat disable");
        // Disabling is also written to vivid_move-server.json; this check only needs "false" to
        // appear somewhere in the file.
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("vivid_move-server.json")).contains("false"));
        // The broadcast is per recipient: enabled=false goes to both players, while canEdit
        // follows each one's operator status (Eve true, Fay false).
        assertEquals(List.of("CombatConfigPayload[enabled=false, canEdit=true]"), sentTo(mark, "Eve"));
        assertEquals(List.of("CombatConfigPayload[enabled=false, canEdit=false]"), sentTo(mark, "Fay"));
        assertTrue(since(mark).contains("chat to Eve: Vivid Move special combat disabled"));

        // A fresh mark keeps the disable broadcast out of the enable check.
        mark = mark();
        host().handle("command Eve raltetix combat enable");
        assertTrue(RalteTixServerConfig.specialCombatEnabled());
        assertEquals(List.of("CombatConfigPayload[enabled=true, canEdit=false]"), sentTo(mark, "Fay"));
    }

    @Test
    void chargeStartSendsPhaseZeroToThePlayerAndTrackers() {
        ServerPlayer gus = host().join("Gus", false);
        host().join("Hal", false);
        gus.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        int mark = mark();
        host().fromClient(gus, new ChargeStartPayload(AttackType.THRUST));
        // startsWith is used because the payload has more fields after freezeTick that this test
        // does not pin down.
        String expected = "AttackAnimationPayload[playerId=" + gus.getId() + ", attackType=THRUST, phase=0, freezeTick=0";
        assertTrue(sentTo(mark, "Gus").getFirst().startsWith(expected), sentTo(mark, "Gus").toString());
        // The charging player and the player tracking them (Hal) both get the same phase-0
        // animation.
        assertTrue(sentTo(mark, "Hal").getFirst().startsWith(expected));

        gus.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        mark = mark();
        host().fromClient(gus, new ChargeStartPayload(AttackType.THRUST));
        // With a stick in hand the charge start is ignored completely: nothing is logged, not even
        // to Gus.
        assertEquals(List.of(), since(mark));
    }

    @Test
    void attackIntentHitsTheMobSendsFeedbackThenRelease() {
        ServerPlayer ida = host().join("Ida", false);
        host().join("Jon", false);
        ida.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Mob mob = mobInFrontOf(ida, 2.0);
        // The charge start comes before the mark, so its phase-0 animations are outside the counts
        // below.
        host().fromClient(ida, new ChargeStartPayload(AttackType.SWEEP_LEFT));
        int mark = mark();
        host().fromClient(ida, new AttackIntentPayload(0, new int[]{mob.getId()}, new int[]{0}, 1.0F, false));
        // Diamond sword 7 damage scaled by the sweep action's 0.9 through LivingEntityDamageMixin.
        assertEquals(20.0F - 7.0F * 0.9F, mob.getHealth(), 1.0E-4F);
        String feedback = "HitFeedbackPayload[attackerId=" + ida.getId() + ", targetId=" + mob.getId()
                + ", attackType=SWEEP_LEFT, impactWaveMode=0]";
        // For the attacker, hit feedback comes first and the phase-1 release animation second.
        assertEquals(feedback, sentTo(mark, "Ida").get(0));
        assertTrue(sentTo(mark, "Ida").get(1).contains("attackType=SWEEP_LEFT, phase=1"));
        assertEquals(feedback, sentTo(mark, "Jon").get(0));
        // Exactly one sound line is logged for the one target hit.
        assertEquals(1, since(mark).stream().filter(line -> line.startsWith("sound ")).count());

        // The mob is moved 30 blocks along Z, and the second intent comes 20 host ticks later
        // without a new charge start.
        mob.setPos(ida.getX(), ida.getY(), ida.getZ() + 30.0);
        host().tick(20);
        mark = mark();
        host().fromClient(ida, new AttackIntentPayload(0, new int[]{mob.getId()}, new int[]{0}, 1.0F, false));
        assertTrue(sentTo(mark, "Ida").getFirst().contains("phase=1"), sentTo(mark, "Ida").toString());
        // With the target that far away, the intent still releases (phase=1) but hits nothing, so
        // the release is the only line to Ida.
        assertEquals(1, sentTo(mark, "Ida").size());

        // The flag is set directly in the config, not through the command. Once it is off, the
        // same intent produces no log line at all.
        RalteTixServerConfig.setSpecialCombatEnabled(false);
        mark = mark();
        host().fromClient(ida, new AttackIntentPayload(0, new int[]{mob.getId()}, new int[]{0}, 1.0F, false));
        assertEquals(List.of(), since(mark));
    }

    @Test
    void eyeSettingsAreRelayedToEveryoneButTheSender() {
        ServerPlayer kim = host().join("Kim", false);
        host().join("Lou", false);
        host().join("Max", false);
        int mark = mark();
        host().fromClient(kim, new EyeSettingsUpdatePayload(EYES));
        // The relay text is built from EYES' own toString, so equality shows the settings were
        // forwarded unchanged and tagged with the sender's UUID.
        String relayed = "EyeSettingsPayload[playerId=" + kim.getUUID() + ", settings=" + EYES + "]";
        assertEquals(List.of(relayed), sentTo(mark, "Lou"));
        assertEquals(List.of(relayed), sentTo(mark, "Max"));
        // The sender gets nothing back.
        assertEquals(List.of(), sentTo(mark, "Kim"));
    }

    @Test
    void serverConfigUpdateNeedsAnOperator() {
        ServerPlayer ned = host().join("Ned", false);
        ServerPlayer oli = host().join("Oli", true);
        int mark = mark();
        host().fromClient(ned, new ServerConfigUpdatePayload(false));
        assertTrue(RalteTixServerConfig.specialCombatEnabled());
        // A refused update still answers the sender with the current config (enabled=true,
        // canEdit=false), and the other player hears nothing.
        assertEquals(List.of("CombatConfigPayload[enabled=true, canEdit=false]"), sentTo(mark, "Ned"));
        assertEquals(List.of(), sentTo(mark, "Oli"));

        mark = mark();
        host().fromClient(oli, new ServerConfigUpdatePayload(false));
        assertFalse(RalteTixServerConfig.specialCombatEnabled());
        assertEquals(List.of("CombatConfigPayload[enabled=false, canEdit=false]"), sentTo(mark, "Ned"));
        // An operator's update is applied and broadcast, with canEdit set per recipient.
        assertEquals(List.of("CombatConfigPayload[enabled=false, canEdit=true]"), sentTo(mark, "Oli"));
    }
}
