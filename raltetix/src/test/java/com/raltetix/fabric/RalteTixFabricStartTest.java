/*
 * Checks that starting the host runs the Fabric-side setup. It looks for a config file with the
 * specialCombatEnabled key, the impact_wave particle under the vivid_move namespace, two built-in
 * packs in a fixed order, a single server-data reload listener, and four payload types in each
 * direction. Payload ids are compared by path alone, after a helper has checked that their
 * namespace is vivid_move.
 */
package com.raltetix.fabric;

import static com.raltetix.HostSupport.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.RalteTixParticles;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.Test;

class RalteTixFabricStartTest {
    @Test
    void initializeRegistersConfigParticlesPacksListenerAndPayloads() throws Exception {
        // host() is called only for its side effect of starting everything; the result is unused.
        host();
        String config = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("vivid_move-server.json"));
        assertTrue(config.contains("\"specialCombatEnabled\""), config);
        assertEquals(Identifier.fromNamespaceAndPath("vivid_move", "impact_wave"),
                BuiltInRegistries.PARTICLE_TYPE.getKey(RalteTixParticles.IMPACT_WAVE));
        // This is a List comparison, so the default pack must be registered before the combat
        // pack.
        assertEquals(List.of("vivid_move:vivid_move_default", "vivid_move:vivid_move_combat"),
                ResourceManagerHelper.builtinPacks().stream().map(pack -> pack.id().toString()).toList());
        // FabricWeaponAttackReloadListener.INSTANCE must be the only server-data listener.
        assertEquals(List.of(FabricWeaponAttackReloadListener.INSTANCE),
                ResourceManagerHelper.get(PackType.SERVER_DATA).listeners());
        assertEquals(Set.of("attack_intent", "charge_start", "eye_settings_update", "server_config_update"),
                paths(PayloadTypeRegistry.serverboundPlay().types().keySet()));
        assertEquals(Set.of("attack_animation", "hit_feedback", "combat_config", "eye_settings"),
                paths(PayloadTypeRegistry.clientboundPlay().types().keySet()));
    }

    /**
     * Fails unless every id is in vivid_move, then drops the namespace. The paths are compared as
     * a set, so registration order does not matter.
     */
    private static Set<String> paths(Set<Identifier> ids) {
        assertTrue(ids.stream().allMatch(id -> id.getNamespace().equals("vivid_move")));
        return Set.copyOf(ids.stream().map(Identifier::getPath).toList());
    }
}
