/*
 * Covers the client's start-up and its links with the server. It checks key and particle
 * registration, payload receivers, a melee attack's round trip, attacks kept on the client when
 * server combat is off or the item does not match, combat config payloads, the eye editor's
 * opening and the relay of its changes, the config screen, the full-body disable list, cyclic item
 * rules, and movement clips. No per-test setup exists: each test joins its own players, mostly
 * through joinLocal, which adds one tick, and the host is reset after every test. Network traffic
 * is read from the host log between a mark and since(mark), by the prefixes "client sends" and "to
 * <name>".
 */
package com.raltetix.fabric;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.layer;
import static com.raltetix.HostSupport.mark;
import static com.raltetix.HostSupport.mobInFrontOf;
import static com.raltetix.HostSupport.since;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.HostSupport;
import com.raltetix.RalteTixParticles;
import com.raltetix.combat.AttackType;
import com.raltetix.network.CombatConfigPayload;
import com.raltetix.network.EyeSettingsData;
import com.raltetix.network.EyeSettingsUpdatePayload;
import com.raltetix.network.HitFeedbackPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RalteTixFabricClientTest {
    private final Minecraft client = Minecraft.getInstance();

    @AfterEach
    void reset() {
        HostSupport.reset();
    }

    /**
     * Wraps HostSupport.joinLocal with one host tick after the join.
     */
    private ServerPlayer joinLocal(String name, boolean op) {
        ServerPlayer player = HostSupport.joinLocal(name, op);
        host().tick(1);
        return player;
    }

    @Test
    void clientStartRegistersKeysParticlesReceiversAndTickHook() {
        // The controls category is obtained by registering the vivid_move controls id, and both
        // keys must carry that category.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("vivid_move", "controls"));
        KeyMapping eyeEditor = mapping("key.vivid_move.eye_editor");
        KeyMapping freeLook = mapping("key.vivid_move.free_look");
        assertEquals(86, eyeEditor.getDefaultKey());
        assertEquals(category, eyeEditor.getCategory());
        assertTrue(freeLook.isUnbound());
        assertEquals(category, freeLook.getCategory());
        // Holding the free-look key must make FreeLookClient active. The key is let go again
        // afterwards.
        freeLook.setDown(true);
        assertTrue(FreeLookClient.active());
        freeLook.setDown(false);

        // Joining must make the client send its eye settings to the server.
        int mark = mark();
        joinLocal("Starter", false);
        assertTrue(since(mark).stream().anyMatch(line -> line.startsWith("client sends: EyeSettingsUpdatePayload")));
        for (var type : List.of(RalteTixParticles.WHITE_LARGE, RalteTixParticles.WHITE_SMALL, RalteTixParticles.IMPACT_WAVE,
                RalteTixParticles.MINECART_SPARK)) {
            // A non-null particle from createParticle shows a provider is registered for each of
            // the four types.
            assertTrue(this.client.particleEngine.createParticle(type, 0.5, 65.0, 0.5, 0.0, 0.0, 1.0) != null, type.toString());
        }
        // receive must return true for a combat config payload.
        assertTrue(net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.receive(new CombatConfigPayload(true, true)));
    }

    @Test
    void meleeAttackGoesThroughTheServerAndBack() {
        ServerPlayer player = joinLocal("Swinger", false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Mob mob = mobInFrontOf(player, 2.0);
        host().tick(1);
        int mark = mark();
        host().handle("attack");
        host().tick(1);
        host().handle("release");
        // Only the lines sent and received are kept, in order, so the indexes below check the
        // sequence of the exchange.
        List<String> lines = since(mark).stream().filter(line -> line.startsWith("client sends") || line.startsWith("to Swinger")).toList();
        assertTrue(lines.get(0).startsWith("client sends: ChargeStartPayload"), lines.toString());
        assertTrue(lines.get(1).contains("phase=0"), lines.toString());
        // The attack intent must carry zero held ticks and the one mob in front as its only target
        // id.
        assertTrue(lines.get(2).contains("AttackIntentPayload[heldTicks=0, entityIds=[" + mob.getId() + "]"), lines.toString());
        assertTrue(lines.get(3).startsWith("to Swinger: HitFeedbackPayload"), lines.toString());
        assertTrue(lines.get(4).contains("phase=1"), lines.toString());
        // The diamond sword's 7 scaled by the sweep's 0.9 from the weapon data, through AttackContext.
        assertTrue(since(mark).contains("minecraft:zombie id " + mob.getId() + " hurt 6.3, health 13.7"), since(mark).toString());
        assertTrue(combatLayer().contains(": vivid_move:slash_"), combatLayer());

        // A wave mode asks the client for an impact wave at the target: two mirrored particles.
        long waves = impactWaves();
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.receive(
                new HitFeedbackPayload(player.getId(), mob.getId(), AttackType.SMASH, 2));
        assertEquals(waves + 2, impactWaves());
    }

    private long impactWaves() {
        return this.client.particleEngine.particles().stream().filter(ImpactWaveParticle.class::isInstance).count();
    }

    @Test
    void attackStaysOnTheClientWithoutServerCombatOrAMatchingItem() {
        // The player joins as an operator so the combat commands below are allowed.
        ServerPlayer player = joinLocal("Solo", true);
        mobInFrontOf(player, 2.0);
        host().handle("command Solo raltetix combat disable");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        // With server combat disabled, even the sword's slash stays on the client.
        assertClientOnlyAttack("vivid_move:slash_");

        host().handle("command Solo raltetix combat enable");
        // With combat on but a stick held, the punch clip plays and still nothing is sent.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        assertClientOnlyAttack("vivid_move:punch");
    }

    private void assertClientOnlyAttack(String clip) {
        // The ticks run before the mark, so anything they print is outside the lines checked.
        host().tick(5);
        int mark = mark();
        host().handle("attack");
        host().tick(1);
        host().handle("release");
        // No line at all may start with "client sends".
        assertFalse(since(mark).stream().anyMatch(line -> line.startsWith("client sends")), since(mark).toString());
        assertTrue(combatLayer().contains(clip), combatLayer());
    }

    @Test
    void combatConfigPayloadSetsWhatTheClientReports() {
        // Each payload sets both flags at once. The second payload flips both, so neither can be a
        // leftover value.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.receive(new CombatConfigPayload(true, false));
        assertTrue(RalteTixClientCore.serverCombatEnabled());
        assertFalse(RalteTixClientCore.canEditServerConfig());
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.receive(new CombatConfigPayload(false, true));
        assertFalse(RalteTixClientCore.serverCombatEnabled());
        assertTrue(RalteTixClientCore.canEditServerConfig());
    }

    @Test
    void eyeEditorOpensByItselfOnlyOnTheFirstJoin() throws Exception {
        var file = FabricLoader.getInstance().getConfigDir().resolve("vivid_move-client.json");
        // Flipping eyeEditorOpened to false in the saved file and reloading makes this join count
        // as the first.
        Files.writeString(file, Files.readString(file).replace("\"eyeEditorOpened\": true", "\"eyeEditorOpened\": false"));
        RalteTixClientConfig.load();
        host().join("Newcomer", false);
        host().tick(2);
        assertInstanceOf(EyeConfigScreen.class, this.client.gui.screen());
        // After a reset the same name joins again, and no screen may open by itself.
        HostSupport.reset();
        host().join("Newcomer", false);
        host().tick(2);
        assertNull(this.client.gui.screen());
    }

    @Test
    void eyeEditorOpensByKeyAndItsChangesAreRelayed() {
        joinLocal("Painter", false);
        // A second player is needed to receive the relayed eye settings.
        ServerPlayer other = host().join("Viewer", false);
        host().tick(1);
        assertNull(this.client.gui.screen());
        host().handle("key key.vivid_move.eye_editor");
        host().tick(1);
        assertInstanceOf(EyeConfigScreen.class, this.client.gui.screen());
        // The enabled value before the clicks is recorded, because the relay to Viewer must carry
        // its opposite.
        boolean enabled = PlayerEyeSettingsClient.localData().enabled();
        int mark = mark();
        host().handle("click 1");
        host().handle("click 3");
        host().tick(1);
        // The two clicks must leave the screen closed.
        assertNull(this.client.gui.screen());
        assertTrue(since(mark).stream().anyMatch(line -> line.startsWith("to Viewer: EyeSettingsPayload")
                && line.contains("enabled=" + !enabled)), since(mark).toString());

        // These settings are sent as if from Viewer's client. The local client's copy of Viewer
        // must then report enabled and a sclera width of 2.
        EyeSettingsData eyes = new EyeSettingsData(true, 0, 0, 2, 2, 1, 1, 1, 1, 1.0F, 1.0F, 20, 40);
        host().fromClient(other, new EyeSettingsUpdatePayload(eyes));
        var viewer = (net.minecraft.client.player.AbstractClientPlayer) host().clientCopy(other);
        assertTrue(PlayerEyeSettingsClient.forPlayer(viewer).enabled());
        assertEquals(2, PlayerEyeSettingsClient.forPlayer(viewer).sclera().width());
    }

    @Test
    void skinScreenOffersTheEyeEditor() {
        joinLocal("Dresser", false);
        // On the skin screen, the first button must open the eye editor.
        host().handle("skin");
        host().handle("click 1");
        assertInstanceOf(EyeConfigScreen.class, this.client.gui.screen());
    }

    @Test
    void configScreenSavesToTheFileAndSendsServerCombatForOperatorsOnly() throws Exception {
        joinLocal("Tuner", false);
        host().handle("config");
        int mark = mark();
        host().handle("screen");
        // The screen listing must show entry 4 as the ik option with its current value.
        assertTrue(since(mark).contains("  4. config.vivid_move.ik: " + RalteTixClientConfig.ikEnabled()), since(mark).toString());
        boolean ik = RalteTixClientConfig.ikEnabled();
        mark = mark();
        host().handle("click 2");
        host().handle("click 4");
        host().handle("click 91");
        // A non-operator's clicks save locally and send nothing to the server.
        assertFalse(since(mark).stream().anyMatch(line -> line.startsWith("client sends")), since(mark).toString());
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("vivid_move-client.json"))
                .contains("\"ikEnabled\": " + !ik));
        // Reloading from the file must give the flipped ik value, showing it was written and not
        // just held in memory.
        RalteTixClientConfig.load();
        assertEquals(!ik, RalteTixClientConfig.ikEnabled());
        // Reset before the operator joins, so the following lines come from the new session only.
        HostSupport.reset();

        joinLocal("Admin", true);
        host().handle("config");
        mark = mark();
        host().handle("click 2");
        host().handle("click 91");
        // For an operator, the same screen sends exactly one server config update, and the server
        // answers with exactly one combat config payload.
        assertEquals(List.of("client sends: ServerConfigUpdatePayload[combatEnabled=false]",
                "to Admin: CombatConfigPayload[enabled=false, canEdit=true]"), since(mark));
    }

    @Test
    void disableListMatchesAnItemWrittenWithoutItsNamespace() throws Exception {
        joinLocal("Lister", false);
        Path file = FabricLoader.getInstance().getConfigDir().resolve("vivid_move-client.json");
        String saved = Files.readString(file);
        // The list entry is written without a namespace, yet it must still match the minecraft
        // diamond sword.
        Files.writeString(file, saved.replace("\"disableFullBodyItems\": []", "\"disableFullBodyItems\": [\"diamond_sword\"]"));
        RalteTixClientConfig.load();
        assertTrue(RalteTixClientConfig.disablesFullBody(new ItemStack(Items.DIAMOND_SWORD)));
        // The saved file is restored and reloaded, so later tests see the original list.
        Files.writeString(file, saved);
        RalteTixClientConfig.load();
    }

    @Test
    void itemRulesThatNameEachOtherMatchNothingInsteadOfLoopingForever(@TempDir Path folder) throws Exception {
        joinLocal("Ruler", false);
        // Each rule names the other under any_rules, so resolving either one leads back to the
        // start.
        Path rules = Files.writeString(folder.resolve("animation_rules.json"),
                "{\"item_rules\":{\"sword\":{\"any_rules\":[\"blade\"]},\"blade\":{\"any_rules\":[\"sword\"]}}}");
        ResourceManager packs = this.client.getResourceManager();
        // The client's resource manager is swapped for one that lists only the cyclic rules file.
        this.client.setResourceManager((path, filter) -> java.util.Map.of(
                Identifier.fromNamespaceAndPath("vivid_move", "animation_rules.json"), new Resource("test", rules)));
        host().handle("hold minecraft:stick");
        host().tick(20);
        // matches must return false for the cyclic rule and must return at all. A loop would hang
        // the test here.
        assertFalse(AnimationRuleSet.matches("sword", new ItemStack(Items.STICK)));
        // The real packs are put back, and twenty ticks pass with them before the reset.
        this.client.setResourceManager(packs);
        host().tick(20);
    }

    @Test
    void movementPicksTheMatchingClip() {
        joinLocal("Mover", false);
        // Idle is checked again between sprint and jump, so jump starts from standing.
        assertMovement("stand", 20, "vivid_move:idle");
        assertMovement("walk", 10, "vivid_move:walk");
        assertMovement("sprint", 10, "vivid_move:run");
        assertMovement("stand", 20, "vivid_move:idle");
        assertMovement("jump", 2, "vivid_move:jump");
        assertMovement("swim", 20, "vivid_move:swin_forward");
    }

    private void assertMovement(String movement, int ticks, String clip) {
        host().handle("move " + movement);
        host().tick(ticks);
        String layer = layer("vivid_move:movement");
        // The spaces on both sides stop a prefix match. For example, ": vivid_move:run " does not
        // match a clip named vivid_move:run_fast.
        assertTrue(layer.contains(": " + clip + " "), movement + " gave " + layer);
    }

    private String combatLayer() {
        return layer("vivid_move:combat");
    }

    private static KeyMapping mapping(String name) {
        // Finds the registered key by its exact name. orElseThrow fails the test if the key is
        // missing.
        return KeyMappingHelper.registered().stream().filter(key -> key.getName().equals(name)).findFirst().orElseThrow();
    }
}
