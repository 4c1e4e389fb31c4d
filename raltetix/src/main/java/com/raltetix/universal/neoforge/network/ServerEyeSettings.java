/*
 * Keeps the latest eye settings per player UUID in a static map and turns them into payloads.
 * update stores settings and returns one payload, all builds one payload per stored player, and
 * remove drops an entry.
 */
package com.raltetix.universal.neoforge.network;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ServerEyeSettings {
    private static final Map<UUID, EyeSettingsData> SETTINGS = new HashMap<>();

    private ServerEyeSettings() {
    }

    public static EyeSettingsPayload update(UUID playerId, EyeSettingsData settings) {
        // A repeated UUID replaces the earlier settings.
        SETTINGS.put(playerId, settings);
        return new EyeSettingsPayload(playerId, settings);
    }

    /**
     * Stream.toList returns an unmodifiable snapshot, so later updates do not change a list
     * already returned.
     */
    public static Collection<EyeSettingsPayload> all() {
        return SETTINGS.entrySet().stream()
            .map(entry -> new EyeSettingsPayload(entry.getKey(), entry.getValue()))
            .toList();
    }

    public static void remove(UUID playerId) {
        SETTINGS.remove(playerId);
    }
}
