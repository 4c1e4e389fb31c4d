/*
 * Follows the NeoForge @Mod class's startup through one test, checking each registration path in
 * turn. Registration must not go through Fabric API's pack and listener lists. The particle, the
 * payload registrar, the pack finders, the reload listener, the command and login hook, and the
 * client-side key mappings, particle providers, tick handler and config screen are then checked.
 * The client checks come last and use marks so that earlier join and command lines stay out of
 * them.
 */
package com.raltetix.neoforge;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.mark;
import static com.raltetix.HostSupport.since;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.RalteTixParticles;
import com.raltetix.data.WeaponAttackManager;
import com.raltetix.universal.neoforge.neoforge.RalteTixNeoForge;

import host.NeoForgeHost;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

import org.junit.jupiter.api.Test;

/** NeoForge mode (host.loader=neoforge, a JVM of its own): what the @Mod class registers at the start. */
class RalteTixNeoForgeStartTest {
    @Test
    void startRegistersEverythingThroughNeoForge() throws Exception {
        NeoForgeHost neoForge = host().neoForge();
        assertNotNull(neoForge);
        assertInstanceOf(RalteTixNeoForge.class, neoForge.mod());
        // since(0) reads the whole log from the start, where the startup line is written.
        assertTrue(since(0).contains("started vivid_move on NeoForge"), since(0).toString());
        String config = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("vivid_move-server.json"));
        assertTrue(config.contains("\"specialCombatEnabled\""), config);
        // Nothing went through Fabric API's registration: the packs and the listener are NeoForge's.
        assertEquals(List.of(), ResourceManagerHelper.builtinPacks());
        assertEquals(List.of(), ResourceManagerHelper.get(PackType.SERVER_DATA).listeners());

        // DeferredRegister on the mod bus, the payload registrar, the pack finders, the reload listener.
        assertEquals(Identifier.fromNamespaceAndPath("vivid_move", "impact_wave"),
                BuiltInRegistries.PARTICLE_TYPE.getKey(RalteTixParticles.IMPACT_WAVE));
        assertEquals(Set.of("attack_intent", "charge_start", "eye_settings_update", "server_config_update"),
                paths(PayloadTypeRegistry.serverboundPlay().types().keySet()));
        assertEquals(Set.of("attack_animation", "hit_feedback", "combat_config", "eye_settings"),
                paths(PayloadTypeRegistry.clientboundPlay().types().keySet()));
        // The mod's pack is the last one the finders add for each type: the combat pack for server
        // data, the default pack for client resources.
        assertTrue(neoForge.packs(PackType.SERVER_DATA).getLast().endsWith("vivid_move_combat"));
        assertTrue(neoForge.packs(PackType.CLIENT_RESOURCES).getLast().endsWith("vivid_move_default"));
        // Posting a fresh event collects the listeners the mod adds. The map must hold exactly one
        // entry, which ties weapon_attacks to WeaponAttackManager.INSTANCE.
        assertEquals(Map.of(Identifier.fromNamespaceAndPath("vivid_move", "weapon_attacks"), WeaponAttackManager.INSTANCE),
                NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).listeners());

        // The command and the login hook.
        int mark = mark();
        host().handle("join Opal op");
        host().handle("command Opal raltetix combat enable");
        // Joining as an operator and enabling gives Opal canEdit=true plus the confirming chat
        // line.
        assertTrue(since(mark).contains("to Opal: CombatConfigPayload[enabled=true, canEdit=true]"), since(mark).toString());
        assertTrue(since(mark).contains("chat to Opal: Vivid Move special combat enabled"), since(mark).toString());

        // The client: key mappings, particle providers, the client tick, the config screen factory.
        assertEquals(List.of("key.vivid_move.eye_editor", "key.vivid_move.free_look"),
                neoForge.keyMappings().stream().map(KeyMapping::getName).toList());
        assertEquals(86, neoForge.keyMappings().getFirst().getDefaultKey());
        assertTrue(ParticleProviderRegistry.getInstance().factories().keySet().containsAll(List.of(RalteTixParticles.WHITE_LARGE,
                RalteTixParticles.WHITE_SMALL, RalteTixParticles.IMPACT_WAVE, RalteTixParticles.MINECART_SPARK)));
        // Creating an impact wave particle returns non-null, so the provider works and is not
        // merely registered.
        assertNotNull(Minecraft.getInstance().particleEngine.createParticle(RalteTixParticles.IMPACT_WAVE, 0.5, 65.0, 0.5, 0.0, 0.0, 1.0));
        mark = mark();
        host().tick(1);
        // A single client tick is enough for the client to send its eye settings.
        assertTrue(since(mark).stream().anyMatch(line -> line.startsWith("client sends: EyeSettingsUpdatePayload")), since(mark).toString());
        assertTrue(neoForge.container().getCustomExtension(IConfigScreenFactory.class).isPresent());
        // The screen is set to null first, so the first line after the config request is the
        // config screen being opened, titled config.vivid_move.title.
        Minecraft.getInstance().gui.setScreen(null);
        mark = mark();
        host().handle("config");
        assertEquals("screen: config.vivid_move.title", since(mark).getFirst());
    }

    /**
     * Fails unless every id is in vivid_move, then compares paths alone as an unordered set.
     */
    private static Set<String> paths(Set<Identifier> ids) {
        assertTrue(ids.stream().allMatch(id -> id.getNamespace().equals("vivid_move")));
        return Set.copyOf(ids.stream().map(Identifier::getPath).toList());
    }
}
