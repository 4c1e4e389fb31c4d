/*
 * Supplies eye settings for each player. The local player's settings come from the client config,
 * and other players' come from received payloads stored by UUID; players with no payload get a
 * disabled default. localData builds a data record from the config and keeps it until the config
 * revision changes. local converts that record into Settings, reusing the last result while the
 * data stays equal.
 */
package com.raltetix.fabric;

import com.raltetix.fabric.RalteTixClientConfig.EyeRegion;
import com.raltetix.network.EyeSettingsData;
import com.raltetix.network.EyeSettingsPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class PlayerEyeSettingsClient {
    private static final Map<UUID, Settings> REMOTE = new HashMap<>();
    /**
     * Fallback for players with no payload: disabled, 1×1 regions, no movement, and a fixed
     * 20-tick blink.
     */
    private static final Settings REMOTE_EYES_DISABLED = new Settings(
            false,
            new EyeRegion(0, 0, 1, 1),
            new EyeRegion(0, 0, 1, 1),
            0.0F,
            0.0F,
            20,
            20
    );
    private static EyeSettingsData cachedLocalData;
    private static Settings cachedLocalSettings;
    private static long cachedLocalRevision = Long.MIN_VALUE;

    private PlayerEyeSettingsClient() {
    }

    /**
     * A later payload for the same UUID replaces the earlier one.
     */
    public static void apply(EyeSettingsPayload payload) {
        REMOTE.put(payload.playerId(), from(payload.settings()));
    }

    public static Settings forPlayer(AbstractClientPlayer player) {
        // The local player is matched by reference, not by UUID.
        if (player == Minecraft.getInstance().player) {
            return local();
        }
        Settings remote = REMOTE.get(player.getUUID());
        return remote != null ? remote : REMOTE_EYES_DISABLED;
    }

    public static EyeSettingsData localData() {
        long revision = RalteTixClientConfig.settingsRevision();
        // Rebuilds on first use or when the config revision differs from the one cached.
        if (cachedLocalData == null || cachedLocalRevision != revision) {
            EyeRegion sclera = RalteTixClientConfig.sclera();
            EyeRegion pupil = RalteTixClientConfig.pupil();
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
        // The comparison uses equals, so a rebuilt but identical record keeps the existing
        // Settings instance.
        if (cachedLocalSettings == null || !data.equals(cachedSettingsData)) {
            // localData() returns the same instance until the settings revision
            // changes.
            cachedSettingsData = data;
            cachedLocalSettings = from(data);
        }
        return cachedLocalSettings;
    }

    private static Settings from(EyeSettingsData data) {
        return new Settings(
                data.enabled(),
                new EyeRegion(data.scleraX(), data.scleraY(), data.scleraWidth(), data.scleraHeight()),
                new EyeRegion(data.pupilX(), data.pupilY(), data.pupilWidth(), data.pupilHeight()),
                data.horizontalMovement(),
                data.verticalMovement(),
                data.blinkMinTicks(),
                data.blinkMaxTicks()
        );
    }

    /**
     * The data that cachedLocalSettings was last built from, compared in local().
     */
    private static EyeSettingsData cachedSettingsData;

    /**
     * The unpacked form of EyeSettingsData that the animation and render layer read.
     */
    public record Settings(
            boolean enabled,
            EyeRegion sclera,
            EyeRegion pupil,
            float horizontalMovement,
            float verticalMovement,
            int blinkMinTicks,
            int blinkMaxTicks
    ) {
    }
}
