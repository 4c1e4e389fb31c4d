/*
 * Keeps the eye settings used when drawing each player's face. Remote players' settings arrive as
 * payloads and are stored by UUID. The local player's settings are rebuilt from the client config
 * in two cached steps: localData() caches the raw data until the config revision changes, and
 * local() turns it into a Settings only when that data differs from the last converted copy.
 * forPlayer() picks between the two sources, and reset() drops every remote entry.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.network.EyeSettingsData;
import com.raltetix.universal.neoforge.network.EyeSettingsPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class PlayerEyeSettingsClient {
    /**
     * Remote settings keyed by player UUID; filled by apply() and emptied only by reset().
     */
    private static final Map<UUID, Settings> REMOTE = new HashMap<>();
    /**
     * Fallback for remote players with no payload yet: eyes off, 1x1 regions at the origin, no eye
     * movement and equal 20-tick blink bounds.
     */
    private static final Settings REMOTE_EYES_DISABLED = new Settings(
        false,
        new RalteTixClientConfig.EyeRegion(0, 0, 1, 1),
        new RalteTixClientConfig.EyeRegion(0, 0, 1, 1),
        0.0F,
        0.0F,
        20,
        20
    );
    private static EyeSettingsData cachedLocalData;
    private static Settings cachedLocalSettings;
    /**
     * Starts at Long.MIN_VALUE, but the null check on cachedLocalData forces the first build
     * whatever the revision value is.
     */
    private static long cachedLocalRevision = Long.MIN_VALUE;

    private PlayerEyeSettingsClient() {}

    public static void apply(EyeSettingsPayload payload) {
        // A newer payload for the same player replaces the earlier entry.
        REMOTE.put(payload.playerId(), from(payload.settings()));
    }

    /**
     * Returns the eye settings for a player. Remote players whose settings are
     * unknown get disabled eyes.
     */
    public static Settings forPlayer(AbstractClientPlayer player) {
        // Compared by identity with the client's own player, so the local player takes
        // config-derived settings and never an entry from REMOTE.
        if (player == Minecraft.getInstance().player) return local();
        Settings remote = REMOTE.get(player.getUUID());
        return remote != null ? remote : REMOTE_EYES_DISABLED;
    }

    /** Cached until the client config revision changes. */
    public static EyeSettingsData localData() {
        long revision = RalteTixClientConfig.settingsRevision();
        if (cachedLocalData == null || cachedLocalRevision != revision) {
            var sclera = RalteTixClientConfig.sclera();
            var pupil = RalteTixClientConfig.pupil();
            cachedLocalData = new EyeSettingsData(
                RalteTixClientConfig.eyesEnabled(),
                sclera.x(), sclera.y(), sclera.width(), sclera.height(),
                pupil.x(), pupil.y(), pupil.width(), pupil.height(),
                RalteTixClientConfig.eyeHorizontal(),
                RalteTixClientConfig.eyeVertical(),
                RalteTixClientConfig.blinkMinTicks(),
                RalteTixClientConfig.blinkMaxTicks()
            );
            cachedLocalRevision = revision;
        }
        return cachedLocalData;
    }

    public static void reset() {
        REMOTE.clear();
    }

    private static Settings local() {
        EyeSettingsData data = localData();
        // Rebuilds only when localData() returns data not equal to the last converted copy, which
        // is held in cachedSettingsData declared below.
        if (cachedLocalSettings == null || !data.equals(cachedSettingsData)) {
            cachedSettingsData = data;
            cachedLocalSettings = from(data);
        }
        return cachedLocalSettings;
    }
    private static EyeSettingsData cachedSettingsData;

    private static Settings from(EyeSettingsData data) {
        return new Settings(
            data.enabled(),
            new RalteTixClientConfig.EyeRegion(data.scleraX(), data.scleraY(), data.scleraWidth(), data.scleraHeight()),
            new RalteTixClientConfig.EyeRegion(data.pupilX(), data.pupilY(), data.pupilWidth(), data.pupilHeight()),
            data.horizontalMovement(),
            data.verticalMovement(),
            data.blinkMinTicks(),
            data.blinkMaxTicks()
        );
    }

    public record Settings(
        boolean enabled,
        RalteTixClientConfig.EyeRegion sclera,
        RalteTixClientConfig.EyeRegion pupil,
        float horizontalMovement,
        float verticalMovement,
        int blinkMinTicks,
        int blinkMaxTicks
    ) {}
}
