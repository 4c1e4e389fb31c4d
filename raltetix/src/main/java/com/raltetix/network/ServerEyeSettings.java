/*
 * Keeps the latest eye settings per player UUID in one static map. update stores the settings and
 * returns a matching payload, all rebuilds a payload for every stored player, and remove drops a
 * player's entry; the map is a plain HashMap with no locking.
 */
package com.raltetix.network;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ServerEyeSettings {
    private static final Map<UUID, EyeSettingsData> SETTINGS = new HashMap<>();

    private ServerEyeSettings() {
    }

    public static EyeSettingsPayload update(UUID playerId, EyeSettingsData settings) {
        SETTINGS.put(playerId, settings);
        return new EyeSettingsPayload(playerId, settings);
    }

    public static Collection<EyeSettingsPayload> all() {
        return SETTINGS.entrySet().stream()
            .map(entry -> new EyeSettingsPayload(entry.getKey(), entry.getValue()))
            .toList();
    }

    public static void remove(UUID playerId) {
        SETTINGS.remove(playerId);
    }
}
