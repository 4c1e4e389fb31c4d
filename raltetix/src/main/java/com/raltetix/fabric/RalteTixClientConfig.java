/*
 * Keeps the client's visual and animation settings in static fields, persists them as JSON through
 * an AutoConfig holder with the Gson serializer, and builds a Cloth Config screen for editing
 * them. load() registers a shutdown hook, reads the stored Data, replaces null entries with
 * fallbacks, clamps ranges and normalizes the item lists into the fields, then calls save() so the
 * file is rewritten in that normalized form. The rest of the client reads settings through the
 * static getters and can watch settingsRevision, which each save() increments. In the screen, most
 * entries write straight into the fields, while eye toggles, eye regions, item lists and the
 * server combat toggle are staged in local holders and applied by the saving runnable, which then
 * calls save() once.
 */
package com.raltetix.fabric;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder: the private constructor blocks instances, and load() and save() both
 * synchronize on the class object, so a save from the shutdown thread cannot interleave with a
 * load.
 */
public final class RalteTixClientConfig {
    /**
     * Created lazily by holder(); it stays null until the first load() or save() and is then
     * reused.
     */
    private static ConfigHolder<Data> configHolder;
    /**
     * Set once by registerShutdownHook() so that repeated load() calls add only one exit hook.
     */
    private static boolean shutdownHookRegistered;
    /**
     * These initial values match the field defaults in Data, so the getters return the same values
     * before load() runs as after loading a fresh file.
     */
    private static boolean ikEnabled = true;
    private static boolean cameraSmooth = true;
    private static boolean ledgeFootPlacement = true;
    private static boolean animateOtherPlayers = true;
    private static boolean itemAnimationScaling = true;
    private static boolean enableSimpleAttackAnimation = false;
    private static boolean elytraLandingAnimation = true;
    private static boolean eyesEnabled;
    /**
     * Stored the opposite way from what callers ask: shouldOpenEyeEditor() returns its negation,
     * and markEyeEditorOpened() sets it once and persists it.
     */
    private static boolean eyeEditorOpened;
    private static EyeTextureReadMode eyeTextureReadMode = EyeTextureReadMode.AVERAGE;
    /**
     * Regions on an 8 by 8 cell grid; values that come from load(), setEyes() or the screen pass
     * through EyeRegion.clamped() first.
     */
    private static EyeRegion sclera = new EyeRegion(1, 3, 6, 2);
    private static EyeRegion pupil = new EyeRegion(2, 3, 4, 2);
    private static float eyeHorizontal = 0.72F;
    private static float eyeVertical = 0.55F;
    private static int blinkMinTicks = 45;
    private static int blinkMaxTicks = 165;
    private static boolean miningFeedback = true;
    private static boolean vehiclePlacement = true;
    private static boolean motionStretch = true;
    private static boolean boatTilt = true;
    private static boolean minecartEffects = true;
    private static boolean teleportEffects = true;
    private static boolean ridingTeleportEffects = true;
    private static boolean mobTeleportEffects = true;
    private static boolean hitFeedback = true;
    private static boolean hitCameraTilt = true;
    private static boolean impactWave = true;
    private static boolean swordTrail = true;
    private static boolean firstPersonWeaponTrail;
    /**
     * Strengths are float multipliers where 1.0 is the base level; the screen shows them as whole
     * percentages, so 1.0 appears as 100.
     */
    private static float swordTrailStrength = 1.0F;
    private static boolean swordTrailEmissive;
    private static boolean elytraSpeedFov = true;
    private static boolean fishingLineToRod;
    private static boolean projectileRenderDelay = true;
    private static boolean directionalDeathTilt = true;
    private static int idleMinimumSeconds = 15;
    private static int idleMaximumSeconds = 35;
    private static boolean crouchTransition = true;
    private static int crouchTransitionTicks = 5;
    private static int animationFadeInExtraTicks = 1;
    private static int animationFadeOutExtraTicks = 1;
    private static boolean runInertia = true;
    private static float runInertiaStrength = 0.4F;
    private static boolean walkInertia = true;
    private static float walkInertiaStrength = 0.45F;
    private static boolean runJumpOptimization = true;
    private static int runJumpWindowTicks = 18;
    private static float runJumpPlaybackSpeed = 0.18F;
    private static RunStyle runStyle = RunStyle.STYLE_1;
    private static float miningFeedbackStrength = 1.0F;
    private static float vehiclePlacementStrength = 1.0F;
    private static float motionStretchStrength = 1.0F;
    private static float boatTiltStrength = 1.0F;
    private static float minecartEffectsStrength = 1.0F;
    private static float teleportEffectsStrength = 1.0F;
    private static float playerTeleportMinimumDistance = 0.5F;
    private static float hitFeedbackStrength = 1.0F;
    private static float knockbackFeedbackStrength = 1.0F;
    private static float hitCameraTiltStrength = 1.5F;
    private static float impactWaveStrength = 1.0F;
    private static float elytraSpeedFovStrength = 1.0F;
    /**
     * Master switch for the blood group: bodyBlood() through armorBreaking() return false whenever
     * this is false, whatever their own flags hold.
     */
    private static boolean bloodVisuals;
    private static boolean bodyBlood = true;
    private static boolean armorBlood = true;
    private static boolean entityBlood = true;
    private static boolean itemBlood = true;
    private static boolean armorBreaking = true;
    private static float bodyBloodStrength = 1.0F;
    private static float armorBloodStrength = 1.0F;
    private static float entityBloodStrength = 1.0F;
    private static float itemBloodStrength = 1.0F;
    private static float armorBreakingStrength = 1.0F;
    /**
     * Immutable sets of item ids in "namespace:path" form, built by itemIds(); disablesFullBody()
     * and disablesHeadAndHands() look items up here.
     */
    private static Set<String> disableFullBodyItems = Set.of();
    private static Set<String> disableHeadAndHandsItems = Set.of();
    /**
     * Incremented by each save(), so a reader can cache the revision it last saw and notice any
     * saved change by comparing numbers.
     */
    private static long settingsRevision;

    private RalteTixClientConfig() {
    }

    /**
     * Call this before the first getter is used; it can also be called again later to re-read the
     * file from disk.
     */
    public static synchronized void load() {
        // The hook is registered first so that settings changed in memory after this point are
        // written at JVM exit even if no other save happens.
        registerShutdownHook();
        // AutoConfig.register reads the file when the holder is first created, so an explicit
        // holder.load() is only needed when the holder already existed before this call.
        boolean alreadyRegistered = configHolder != null;
        ConfigHolder<Data> holder = holder();
        if (alreadyRegistered) {
            holder.load();
        }
        // The null check guards the field copies; save() still runs afterwards, so with a null
        // config the current in-memory values are written instead.
        Data data = holder.getConfig();
        if (data != null) {
            // A null entry falls back either to a fixed default (ikEnabled always to true) or to
            // the field's current value, so for those fields a reload keeps what is in memory when
            // the stored value is missing.
            ikEnabled = value(data.ikEnabled, true);
            cameraSmooth = value(data.cameraSmooth, true);
            ledgeFootPlacement = value(data.ledgeFootPlacement, true);
            animateOtherPlayers = value(data.animateOtherPlayers, animateOtherPlayers);
            itemAnimationScaling = value(data.itemAnimationScaling, itemAnimationScaling);
            enableSimpleAttackAnimation = value(data.enableSimpleAttackAnimation, false);
            elytraLandingAnimation = value(data.elytraLandingAnimation, true);
            eyesEnabled = value(data.eyesEnabled, false);
            eyeEditorOpened = value(data.eyeEditorOpened, eyeEditorOpened);
            // Enum and region entries are only replaced when present; a null keeps the current
            // value.
            if (data.eyeTextureReadMode != null) {
                eyeTextureReadMode = data.eyeTextureReadMode;
            }
            if (data.sclera != null) {
                // Stored regions can be edited by hand, so they are clamped onto the grid here as
                // well.
                sclera = data.sclera.clamped();
            }
            if (data.pupil != null) {
                pupil = data.pupil.clamped();
            }
            eyeHorizontal = value(data.eyeHorizontal, eyeHorizontal);
            eyeVertical = value(data.eyeVertical, eyeVertical);
            blinkMinTicks = value(data.blinkMinTicks, blinkMinTicks);
            // The maximum is raised to at least the minimum, so the pair forms a usable range:
            // with min 200 and a stored max 150, blinkMaxTicks becomes 200.
            blinkMaxTicks = Math.max(blinkMinTicks, value(data.blinkMaxTicks, blinkMaxTicks));
            miningFeedback = value(data.miningFeedback, miningFeedback);
            vehiclePlacement = value(data.vehiclePlacement, vehiclePlacement);
            motionStretch = value(data.motionStretch, motionStretch);
            boatTilt = value(data.boatTilt, boatTilt);
            minecartEffects = value(data.minecartEffects, minecartEffects);
            teleportEffects = value(data.teleportEffects, teleportEffects);
            ridingTeleportEffects = value(data.ridingTeleportEffects, ridingTeleportEffects);
            mobTeleportEffects = value(data.mobTeleportEffects, mobTeleportEffects);
            hitFeedback = value(data.hitFeedback, hitFeedback);
            hitCameraTilt = value(data.hitCameraTilt, hitCameraTilt);
            impactWave = value(data.impactWave, impactWave);
            swordTrail = value(data.swordTrail, swordTrail);
            firstPersonWeaponTrail = value(data.firstPersonWeaponTrail, false);
            // The trail strength is handled like strength(): missing becomes 1.0, and NaN or
            // infinity also becomes 1.0, because Math.max and Math.min would pass NaN through;
            // finite values are clamped to 0..2, so 3.5 becomes 2.0.
            float trailStrength = value(data.swordTrailStrength, 1.0F);
            swordTrailStrength = Float.isFinite(trailStrength)
                    ? Math.max(0.0F, Math.min(2.0F, trailStrength))
                    : 1.0F;
            swordTrailEmissive = value(data.swordTrailEmissive, false);
            elytraSpeedFov = value(data.elytraSpeedFov, elytraSpeedFov);
            fishingLineToRod = value(data.fishingLineToRod, fishingLineToRod);
            projectileRenderDelay = value(data.projectileRenderDelay, projectileRenderDelay);
            directionalDeathTilt = value(data.directionalDeathTilt, directionalDeathTilt);
            idleMinimumSeconds = value(data.idleMinimumSeconds, idleMinimumSeconds);
            // Same ordering rule as the blink range: a stored minimum of 40 and maximum of 20 give
            // 40 for both.
            idleMaximumSeconds = Math.max(idleMinimumSeconds, value(data.idleMaximumSeconds, idleMaximumSeconds));
            crouchTransition = value(data.crouchTransition, crouchTransition);
            // Clamped to the screen slider's range of 1..12, so a stored 0 becomes 1 and a stored
            // 20 becomes 12.
            crouchTransitionTicks = Math.max(1, Math.min(12, value(data.crouchTransitionTicks, crouchTransitionTicks)));
            // The fade extras fall back to a fixed 1 rather than the current value and are clamped
            // to the slider's 0..10.
            animationFadeInExtraTicks = Math.max(0, Math.min(10, value(data.animationFadeInExtraTicks, 1)));
            animationFadeOutExtraTicks = Math.max(0, Math.min(10, value(data.animationFadeOutExtraTicks, 1)));
            runInertia = value(data.runInertia, runInertia);
            // Clamped to 0..2, matching the screen's 0..200 percent slider.
            runInertiaStrength = Math.max(0.0F, Math.min(2.0F, value(data.runInertiaStrength, runInertiaStrength)));
            walkInertia = value(data.walkInertia, walkInertia);
            walkInertiaStrength = Math.max(0.0F, Math.min(2.0F, value(data.walkInertiaStrength, walkInertiaStrength)));
            runJumpOptimization = value(data.runJumpOptimization, runJumpOptimization);
            // Window clamped to 2..60 ticks, the same bounds as its slider.
            runJumpWindowTicks = Math.max(2, Math.min(60, value(data.runJumpWindowTicks, runJumpWindowTicks)));
            // Clamped to 0.05..0.6, which is the slider's 5..60 percent divided by 100.
            runJumpPlaybackSpeed = Math.max(0.05F, Math.min(0.6F, value(data.runJumpPlaybackSpeed, runJumpPlaybackSpeed)));
            if (data.runStyle != null) {
                runStyle = data.runStyle;
            }
            // These strengths take the stored value or the current field as their fallback, with
            // no clamping at this step.
            miningFeedbackStrength = value(data.miningFeedbackStrength, miningFeedbackStrength);
            vehiclePlacementStrength = value(data.vehiclePlacementStrength, vehiclePlacementStrength);
            motionStretchStrength = value(data.motionStretchStrength, motionStretchStrength);
            boatTiltStrength = value(data.boatTiltStrength, boatTiltStrength);
            minecartEffectsStrength = value(data.minecartEffectsStrength, minecartEffectsStrength);
            teleportEffectsStrength = value(data.teleportEffectsStrength, teleportEffectsStrength);
            // Clamped to 0..4, matching the 0..400 slider divided by 100; for example, a stored
            // 0.5 shows as 50.
            playerTeleportMinimumDistance = Math.max(0.0F, Math.min(4.0F,
                    value(data.playerTeleportMinimumDistance, playerTeleportMinimumDistance)));
            hitFeedbackStrength = value(data.hitFeedbackStrength, hitFeedbackStrength);
            knockbackFeedbackStrength = value(data.knockbackFeedbackStrength, knockbackFeedbackStrength);
            // Clamped to 0..3, matching the 0..300 percent slider; the default 1.5 shows as 150.
            hitCameraTiltStrength = Math.max(0.0F, Math.min(3.0F, value(data.hitCameraTiltStrength, hitCameraTiltStrength)));
            impactWaveStrength = value(data.impactWaveStrength, impactWaveStrength);
            elytraSpeedFovStrength = Math.max(0.0F, Math.min(2.0F,
                    value(data.elytraSpeedFovStrength, elytraSpeedFovStrength)));
            // The blood group uses fixed fallbacks, so a null master switch turns blood off and
            // null sub-flags turn them on.
            bloodVisuals = value(data.bloodVisuals, false);
            bodyBlood = value(data.bodyBlood, true);
            armorBlood = value(data.armorBlood, true);
            entityBlood = value(data.entityBlood, true);
            itemBlood = value(data.itemBlood, true);
            armorBreaking = value(data.armorBreaking, true);
            // Each blood strength goes through strength(), which also replaces NaN and infinity
            // with 1.0.
            bodyBloodStrength = strength(data.bodyBloodStrength);
            armorBloodStrength = strength(data.armorBloodStrength);
            entityBloodStrength = strength(data.entityBloodStrength);
            itemBloodStrength = strength(data.itemBloodStrength);
            armorBreakingStrength = strength(data.armorBreakingStrength);
            // Unknown or malformed ids are dropped and short forms are expanded here, so the
            // stored list can shrink or change spelling when save() writes it back.
            disableFullBodyItems = itemIds(data.disableFullBodyItems);
            disableHeadAndHandsItems = itemIds(data.disableHeadAndHandsItems);
        }
        // Writes the cleaned values back and increments settingsRevision, so the file on disk
        // matches the fields after each load.
        save();
    }

    public static boolean ikEnabled() { return ikEnabled; }
    public static boolean ledgeFootPlacement() { return ledgeFootPlacement; }
    public static boolean animateOtherPlayers() { return animateOtherPlayers; }
    public static boolean itemAnimationScaling() { return itemAnimationScaling; }
    public static boolean enableSimpleAttackAnimation() { return enableSimpleAttackAnimation; }
    public static boolean elytraLandingAnimation() { return elytraLandingAnimation; }
    public static boolean eyesEnabled() { return eyesEnabled; }
    /**
     * True until markEyeEditorOpened() has run once; the flag is persisted, so it stays false
     * across restarts.
     */
    public static boolean shouldOpenEyeEditor() { return !eyeEditorOpened; }
    public static EyeTextureReadMode eyeTextureReadMode() { return eyeTextureReadMode; }
    public static EyeRegion sclera() { return sclera; }
    public static EyeRegion pupil() { return pupil; }
    public static float eyeHorizontal() { return eyeHorizontal; }
    public static float eyeVertical() { return eyeVertical; }
    public static int blinkMinTicks() { return blinkMinTicks; }
    public static int blinkMaxTicks() { return blinkMaxTicks; }
    public static boolean miningFeedback() { return miningFeedback; }
    public static float miningFeedbackStrength() { return miningFeedbackStrength; }
    public static boolean vehiclePlacement() { return vehiclePlacement; }
    public static float vehiclePlacementStrength() { return vehiclePlacementStrength; }
    public static boolean motionStretch() { return motionStretch; }
    public static float motionStretchStrength() { return motionStretchStrength; }
    public static boolean boatTilt() { return boatTilt; }
    public static float boatTiltStrength() { return boatTiltStrength; }
    public static boolean minecartEffects() { return minecartEffects; }
    public static float minecartEffectsStrength() { return minecartEffectsStrength; }
    public static boolean teleportEffects() { return teleportEffects; }
    public static boolean ridingTeleportEffects() { return ridingTeleportEffects; }
    public static boolean mobTeleportEffects() { return mobTeleportEffects; }
    public static float teleportEffectsStrength() { return teleportEffectsStrength; }
    public static float playerTeleportMinimumDistance() { return playerTeleportMinimumDistance; }
    public static boolean hitFeedback() { return hitFeedback; }
    public static float hitFeedbackStrength() { return hitFeedbackStrength; }
    public static float knockbackFeedbackStrength() { return knockbackFeedbackStrength; }
    public static boolean hitCameraTilt() { return hitCameraTilt; }
    public static float hitCameraTiltStrength() { return hitCameraTiltStrength; }
    public static boolean impactWave() { return impactWave; }
    public static float impactWaveStrength() { return impactWaveStrength; }
    public static boolean swordTrail() { return swordTrail; }
    public static boolean firstPersonWeaponTrail() { return firstPersonWeaponTrail; }
    public static float swordTrailStrength() { return swordTrailStrength; }
    public static boolean swordTrailEmissive() { return swordTrailEmissive; }
    public static boolean cameraSmooth() { return cameraSmooth; }
    public static boolean elytraSpeedFov() { return elytraSpeedFov; }
    public static float elytraSpeedFovStrength() { return elytraSpeedFovStrength; }
    public static boolean fishingLineToRod() { return fishingLineToRod; }
    public static boolean projectileRenderDelay() { return projectileRenderDelay; }
    public static boolean directionalDeathTilt() { return directionalDeathTilt; }
    public static int idleMinimumSeconds() { return idleMinimumSeconds; }
    public static int idleMaximumSeconds() { return idleMaximumSeconds; }

    public static boolean crouchTransition() { return crouchTransition; }
    public static int crouchTransitionTicks() { return crouchTransitionTicks; }

    public static int animationFadeInExtraTicks() { return animationFadeInExtraTicks; }

    public static int animationFadeOutExtraTicks() { return animationFadeOutExtraTicks; }

    public static boolean runInertia() { return runInertia; }

    public static float runInertiaStrength() { return runInertiaStrength; }

    public static boolean walkInertia() { return walkInertia; }

    public static float walkInertiaStrength() { return walkInertiaStrength; }

    public static boolean runJumpOptimization() { return runJumpOptimization; }
    public static int runJumpWindowTicks() { return runJumpWindowTicks; }
    public static float runJumpPlaybackSpeed() { return runJumpPlaybackSpeed; }
    public static RunStyle runStyle() { return runStyle; }
    public static boolean bloodVisuals() { return bloodVisuals; }
    /**
     * Each blood getter ANDs its own flag with the master switch, so bodyBlood stays true but is
     * reported as false while bloodVisuals is off.
     */
    public static boolean bodyBlood() { return bloodVisuals && bodyBlood; }
    public static boolean armorBlood() { return bloodVisuals && armorBlood; }
    public static boolean entityBlood() { return bloodVisuals && entityBlood; }
    public static boolean itemBlood() { return bloodVisuals && itemBlood; }
    public static boolean armorBreaking() { return bloodVisuals && armorBreaking; }
    /**
     * Strength getters return the stored multiplier even when the matching effect or the master
     * switch is off.
     */
    public static float bodyBloodStrength() { return bodyBloodStrength; }
    public static float armorBloodStrength() { return armorBloodStrength; }
    public static float entityBloodStrength() { return entityBloodStrength; }
    public static float itemBloodStrength() { return itemBloodStrength; }
    public static float armorBreakingStrength() { return armorBreakingStrength; }
    /**
     * Combines the master switch, the raw sub-flags and all five strengths into one int, so a
     * cache can rebuild when the value changes; equal settings give equal hashes, but two
     * different settings could collide.
     */
    public static int bloodVisualSignature() {
        return Objects.hash(
            bloodVisuals, bodyBlood, armorBlood, entityBlood, itemBlood, armorBreaking,
            bodyBloodStrength, armorBloodStrength, entityBloodStrength, itemBloodStrength, armorBreakingStrength);
    }

    /**
     * Compare against a value saved earlier: any difference means at least one save() has happened
     * since.
     */
    public static long settingsRevision() { return settingsRevision; }
    /**
     * True when the stack's item id is in the full-body list; null or empty stacks give false.
     */
    public static boolean disablesFullBody(ItemStack stack) {
        return matchesConfiguredItem(disableFullBodyItems, stack);
    }
    /**
     * Same lookup as disablesFullBody() but against the head-and-hands list.
     */
    public static boolean disablesHeadAndHands(ItemStack stack) {
        return matchesConfiguredItem(disableHeadAndHandsItems, stack);
    }

    /**
     * Updates only the eye toggle and the two regions, clamping the regions, then saves at once; a
     * null region throws a NullPointerException at clamped() before anything is saved.
     */
    public static void setEyes(boolean enabled, EyeRegion whiteRegion, EyeRegion pupilRegion) {
        eyesEnabled = enabled;
        sclera = whiteRegion.clamped();
        pupil = pupilRegion.clamped();
        save();
    }

    /**
     * The early return avoids rewriting the file and bumping settingsRevision on every call once
     * the flag is already set.
     */
    public static void markEyeEditorOpened() {
        if (eyeEditorOpened) {
            return;
        }
        eyeEditorOpened = true;
        save();
    }

    /**
     * Each call builds a new screen from the current field values; nothing is applied until the
     * user saves it.
     */
    public static Screen screen(Screen parent) {
        // One-element arrays act as mutable cells that the lambdas can write into; they hold
        // staged values for the saving runnable.
        boolean[] nextEyesEnabled = {eyesEnabled};
        // Index order is x, y, width, height, which is the order addRegionEntries writes and the
        // saving runnable reads.
        int[] nextSclera = {sclera.x(), sclera.y(), sclera.width(), sclera.height()};
        int[] nextPupil = {pupil.x(), pupil.y(), pupil.width(), pupil.height()};
        ConfigBuilder builder = ConfigBuilder.create()
            .setParentScreen(parent)
            .setTitle(Component.translatable("config.vivid_move.title"))
            .setDoesConfirmSave(true);

        // Captured once so the saving runnable sends a server update only when the toggle actually
        // differs from this starting value.
        boolean originalServerCombat = RalteTixClientCore.serverCombatEnabled();
        boolean[] nextServerCombat = {originalServerCombat};
        ConfigCategory server = builder.getOrCreateCategory(Component.translatable("config.vivid_move.server"));
        // The description key depends on whether this client may edit the server setting, so
        // admins and others see different text.
        server.addEntry(builder.entryBuilder()
            .startTextDescription(Component.translatable(
                RalteTixClientCore.canEditServerConfig()
                    ? "config.vivid_move.server.description.admin"
                    : "config.vivid_move.server.description.read_only"))
            .build());
        // The combat toggle only stages its value; sending it to the server is left to the saving
        // runnable.
        BooleanListEntry combatEntry = builder.entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.server.combat"), originalServerCombat)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.server.combat.tooltip"))
            .setSaveConsumer(value -> nextServerCombat[0] = value)
            .build();
        // Non-editors still see the current server value but cannot change it, so nextServerCombat
        // keeps the original value and no update is sent.
        combatEntry.setEditable(RalteTixClientCore.canEditServerConfig());
        server.addEntry(combatEntry);

        ConfigCategory animation = builder.getOrCreateCategory(Component.translatable("config.vivid_move.animation"));
        animation.addEntry(builder.entryBuilder()
                .startTextDescription(Component.translatable("config.vivid_move.animation.description"))
                .build());
        // Unlike the staged entries, these save consumers assign the static fields directly when
        // the screen is saved; the default values match the field initializers.
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.ik"), ikEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.ik.tooltip"))
                .setSaveConsumer(value -> ikEnabled = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.camera_smooth"), cameraSmooth)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.camera_smooth.tooltip"))
                .setSaveConsumer(value -> cameraSmooth = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.ledge_feet"), ledgeFootPlacement)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.ledge_feet.tooltip"))
                .setSaveConsumer(value -> ledgeFootPlacement = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.animation.other_players"), animateOtherPlayers)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.animation.other_players.tooltip"))
                .setSaveConsumer(value -> animateOtherPlayers = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.animation.simple_attack"), enableSimpleAttackAnimation)
                .setDefaultValue(false)
                .setTooltip(Component.translatable("config.vivid_move.animation.simple_attack.tooltip"))
                .setSaveConsumer(value -> enableSimpleAttackAnimation = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.animation.elytra_landing"), elytraLandingAnimation)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.animation.elytra_landing.tooltip"))
                .setSaveConsumer(value -> elytraLandingAnimation = value)
                .build());
        // The display key comes from the lower-cased constant name, so STYLE_1 looks up
        // "config.vivid_move.run_style.style_1"; renaming a constant changes its key.
        animation.addEntry(builder.entryBuilder()
                .startEnumSelector(Component.translatable("config.vivid_move.run_style"), RunStyle.class, runStyle)
                .setDefaultValue(RunStyle.STYLE_1)
                .setEnumNameProvider(value -> Component.translatable(
                    "config.vivid_move.run_style." + value.name().toLowerCase(Locale.ROOT)))
                .setTooltip(Component.translatable("config.vivid_move.run_style.tooltip"))
                .setSaveConsumer(value -> runStyle = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.animation.item_scaling"), itemAnimationScaling)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.animation.item_scaling.tooltip"))
                .setSaveConsumer(value -> itemAnimationScaling = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.crouch_transition"), crouchTransition)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.crouch_transition.tooltip"))
                .setSaveConsumer(value -> crouchTransition = value)
                .build());
        // Slider bounds of 1..12 are the same limits load() enforces, so the two stay consistent
        // only if both are changed together.
        animation.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.crouch_transition.ticks"), crouchTransitionTicks, 1, 12)
                .setDefaultValue(5)
                .setTooltip(Component.translatable("config.vivid_move.crouch_transition.ticks.tooltip"))
                .setSaveConsumer(value -> crouchTransitionTicks = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.animation.fade_in_extra_ticks"), animationFadeInExtraTicks, 0, 10)
                .setDefaultValue(1)
                .setTooltip(Component.translatable("config.vivid_move.animation.fade_in_extra_ticks.tooltip"))
                .setSaveConsumer(value -> animationFadeInExtraTicks = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.animation.fade_out_extra_ticks"), animationFadeOutExtraTicks, 0, 10)
                .setDefaultValue(1)
                .setTooltip(Component.translatable("config.vivid_move.animation.fade_out_extra_ticks.tooltip"))
                .setSaveConsumer(value -> animationFadeOutExtraTicks = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.run_inertia"), runInertia)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.run_inertia.tooltip"))
                .setSaveConsumer(value -> runInertia = value)
                .build());
        // Floats are shown as rounded percentages and converted back on save: 0.4 displays as 40,
        // and saving 40 stores 40 / 100 = 0.4.
        animation.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.run_inertia.strength"), Math.round(runInertiaStrength * 100.0F), 0, 200)
                .setDefaultValue(40)
                .setTooltip(Component.translatable("config.vivid_move.run_inertia.strength.tooltip"))
                .setSaveConsumer(value -> runInertiaStrength = value / 100.0F)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.walk_inertia"), walkInertia)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.walk_inertia.tooltip"))
                .setSaveConsumer(value -> walkInertia = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.walk_inertia.strength"), Math.round(walkInertiaStrength * 100.0F), 0, 200)
                .setDefaultValue(45)
                .setTooltip(Component.translatable("config.vivid_move.walk_inertia.strength.tooltip"))
                .setSaveConsumer(value -> walkInertiaStrength = value / 100.0F)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.run_jump"), runJumpOptimization)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.run_jump.tooltip"))
                .setSaveConsumer(value -> runJumpOptimization = value)
                .build());
        animation.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.run_jump.window"), runJumpWindowTicks, 2, 60)
                .setDefaultValue(18)
                .setTooltip(Component.translatable("config.vivid_move.run_jump.window.tooltip"))
                .setSaveConsumer(value -> runJumpWindowTicks = value)
                .build());
        // Run jump speed uses the same percent mapping: the default 0.18 shows as 18, and the
        // 5..60 range corresponds to load()'s 0.05..0.6 clamp.
        animation.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.run_jump.speed"), Math.round(runJumpPlaybackSpeed * 100.0F), 5, 60)
                .setDefaultValue(18)
                .setTooltip(Component.translatable("config.vivid_move.run_jump.speed.tooltip"))
                .setSaveConsumer(value -> runJumpPlaybackSpeed = value / 100.0F)
                .build());
        // Every registered item id as a sorted string list, offered as dropdown suggestions for
        // both add fields.
        List<String> availableItems = BuiltInRegistries.ITEM.keySet().stream()
            .map(Identifier::toString)
            .sorted()
            .toList();
        // Dropdown picks are staged here; a blank value means nothing was chosen, and the saving
        // runnable then adds nothing.
        String[] addFullBody = {""};
        String[] addHeadHands = {""};
        // Mutable ArrayList copies of the current sets, because the saving runnable appends the
        // dropdown pick to them; the list entry replaces the whole list through set().
        AtomicReference<List<String>> nextFullBody =
            new AtomicReference<>(new ArrayList<>(disableFullBodyItems));
        AtomicReference<List<String>> nextHeadHands =
            new AtomicReference<>(new ArrayList<>(disableHeadAndHandsItems));
        // An add field that starts empty each time the screen opens; its value joins the full-body
        // list only when the screen is saved.
        animation.addEntry(builder.entryBuilder()
                .startStringDropdownMenu(Component.translatable("config.vivid_move.animation.disable_full.add"), "")
                .setSelections(availableItems)
                .setSuggestionMode(true)
                .setTooltip(Component.translatable("config.vivid_move.animation.disable_full.add.tooltip"))
                .setSaveConsumer(value -> addFullBody[0] = value)
                .build());
        // Each cell is checked with invalidItemId, so unknown ids are flagged in the editor; on
        // save the edited list replaces the staged copy.
        animation.addEntry(builder.entryBuilder()
                .startStrList(Component.translatable("config.vivid_move.animation.disable_full.list"), nextFullBody.get())
                .setDefaultValue(List.of())
                .setExpanded(true)
                .setDeleteButtonEnabled(true)
                .setCellErrorSupplier(RalteTixClientConfig::invalidItemId)
                .setTooltip(Component.translatable("config.vivid_move.animation.disable_full.list.tooltip"))
                .setSaveConsumer(value -> nextFullBody.set(new ArrayList<>(value)))
                .build());
        // Same add-field pattern as for full-body items, staged into addHeadHands.
        animation.addEntry(builder.entryBuilder()
                .startStringDropdownMenu(Component.translatable("config.vivid_move.animation.disable_head_hands.add"), "")
                .setSelections(availableItems)
                .setSuggestionMode(true)
                .setTooltip(Component.translatable("config.vivid_move.animation.disable_head_hands.add.tooltip"))
                .setSaveConsumer(value -> addHeadHands[0] = value)
                .build());
        // Head-and-hands list editor, validated and staged the same way as the full-body list.
        animation.addEntry(builder.entryBuilder()
                .startStrList(Component.translatable("config.vivid_move.animation.disable_head_hands.list"), nextHeadHands.get())
                .setDefaultValue(List.of())
                .setExpanded(true)
                .setDeleteButtonEnabled(true)
                .setCellErrorSupplier(RalteTixClientConfig::invalidItemId)
                .setTooltip(Component.translatable("config.vivid_move.animation.disable_head_hands.list.tooltip"))
                .setSaveConsumer(value -> nextHeadHands.set(new ArrayList<>(value)))
                .build());

        ConfigCategory idle = builder.getOrCreateCategory(Component.translatable("config.vivid_move.idle"));
        idle.addEntry(builder.entryBuilder()
                .startTextDescription(Component.translatable("config.vivid_move.idle.description"))
                .build());
        // The idle sliders write straight into the fields, and the minimum-below-maximum rule from
        // load() is applied again on the next load().
        idle.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.idle.minimum"), idleMinimumSeconds, 5, 120)
                .setDefaultValue(15)
                .setSaveConsumer(v -> idleMinimumSeconds = v)
                .build());
        idle.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.idle.maximum"), idleMaximumSeconds, 5, 180)
                .setDefaultValue(35)
                .setSaveConsumer(v -> idleMaximumSeconds = v)
                .build());

        ConfigCategory eyes = builder.getOrCreateCategory(Component.translatable("config.vivid_move.eyes"));
        eyes.addEntry(builder.entryBuilder()
                .startTextDescription(Component.translatable("config.vivid_move.eyes.description"))
                .build());
        // The eye toggle is staged rather than assigned, and the saving runnable applies it
        // together with the two regions.
        eyes.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.eyes.enabled"), eyesEnabled)
                .setDefaultValue(false)
                .setTooltip(Component.translatable("config.vivid_move.eyes.editor.tooltip"))
                .setSaveConsumer(value -> nextEyesEnabled[0] = value)
                .build());
        // The texture read mode follows the same lower-cased constant-name key pattern as the run
        // style selector.
        eyes.addEntry(builder.entryBuilder()
                .startEnumSelector(Component.translatable("config.vivid_move.eyes.texture_read_mode"), EyeTextureReadMode.class, eyeTextureReadMode)
                .setDefaultValue(EyeTextureReadMode.AVERAGE)
                .setEnumNameProvider(value -> Component.translatable(
                        "config.vivid_move.eyes.texture_read_mode." + value.name().toLowerCase(Locale.ROOT)))
                .setTooltip(Component.translatable("config.vivid_move.eyes.texture_read_mode.tooltip"))
                .setSaveConsumer(value -> eyeTextureReadMode = value)
                .build());
        // Four sliders per region write into the staging arrays, which become clamped EyeRegion
        // values when the screen is saved.
        addRegionEntries(builder, eyes, "sclera", nextSclera);
        addRegionEntries(builder, eyes, "pupil", nextPupil);
        // Eye offsets use the percent mapping: the default 0.72 shows as 72 and is stored as 72 /
        // 100.
        eyes.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.eyes.horizontal"), Math.round(eyeHorizontal * 100.0F), 0, 200)
                .setDefaultValue(72)
                .setSaveConsumer(v -> eyeHorizontal = v / 100.0F)
                .build());
        eyes.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.eyes.vertical"), Math.round(eyeVertical * 100.0F), 0, 200)
                .setDefaultValue(55)
                .setSaveConsumer(v -> eyeVertical = v / 100.0F)
                .build());
        // Blink sliders write ticks directly; their ranges differ from each other and from any
        // check in load(), which only raises the maximum to the minimum.
        eyes.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.eyes.blink_min"), blinkMinTicks, 10, 300)
                .setDefaultValue(45)
                .setSaveConsumer(v -> blinkMinTicks = v)
                .build());
        eyes.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.eyes.blink_max"), blinkMaxTicks, 20, 600)
                .setDefaultValue(165)
                .setSaveConsumer(v -> blinkMaxTicks = v)
                .build());
        eyes.addEntry(builder.entryBuilder()
                .startTextDescription(Component.translatable("config.vivid_move.eyes.pixel_editor_hint"))
                .build());
        // Cloth Config runs this after every entry's save consumer, so the directly assigned
        // fields are already updated and the staged arrays hold their final values when it starts.
        builder.setSavingRunnable(() -> {
            eyesEnabled = nextEyesEnabled[0];
            // The sliders allow combinations such as x 7 with width 8, so the regions are clamped
            // here; that pair becomes width 1.
            sclera = new EyeRegion(nextSclera[0], nextSclera[1], nextSclera[2], nextSclera[3]).clamped();
            pupil = new EyeRegion(nextPupil[0], nextPupil[1], nextPupil[2], nextPupil[3]).clamped();
            // The dropdown pick is appended to the edited list, so an id both typed in the list
            // and picked in the dropdown shows up twice before itemIds removes the duplicate.
            if (!addFullBody[0].isBlank()) {
                nextFullBody.get().add(addFullBody[0]);
            }
            if (!addHeadHands[0].isBlank()) {
                nextHeadHands.get().add(addHeadHands[0]);
            }
            // itemIds drops invalid entries, expands short ids and removes duplicates: ["stone",
            // "minecraft:stone"] becomes one "minecraft:stone".
            disableFullBodyItems = itemIds(nextFullBody.get());
            disableHeadAndHandsItems = itemIds(nextHeadHands.get());
            // A single save() persists the staged values and all directly assigned fields,
            // including the visual and blood entries added after this runnable was registered.
            save();
            // The server is only contacted when the toggle differs from its value at screen open,
            // so saving unrelated settings sends no update.
            if (nextServerCombat[0] != originalServerCombat) {
                RalteTixClientCore.updateServerCombat(nextServerCombat[0]);
            }
        });

        ConfigCategory visual = builder.getOrCreateCategory(Component.translatable("config.vivid_move.visual"));
        visual.addEntry(builder.entryBuilder()
                .startTextDescription(Component.translatable("config.vivid_move.visual.description"))
                .build());
        visual.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.visual.sword_trail"), swordTrail)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.tooltip"))
                .setSaveConsumer(v -> swordTrail = v)
                .build());
        visual.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.visual.sword_trail.first_person"), firstPersonWeaponTrail)
                .setDefaultValue(false)
                .setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.first_person.tooltip"))
                .setSaveConsumer(v -> firstPersonWeaponTrail = v)
                .build());
        visual.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.visual.sword_trail.strength"), Math.round(swordTrailStrength * 100.0F), 0, 200)
                .setDefaultValue(100)
                .setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.strength.tooltip"))
                .setSaveConsumer(v -> swordTrailStrength = v / 100.0F)
                .build());
        visual.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.visual.sword_trail.emissive"), swordTrailEmissive)
                .setDefaultValue(false)
                .setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.emissive.tooltip"))
                .setSaveConsumer(v -> swordTrailEmissive = v)
                .build());
        visual.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.visual.projectile_render_delay"), projectileRenderDelay)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.visual.projectile_render_delay.tooltip"))
                .setSaveConsumer(v -> projectileRenderDelay = v)
                .build());
        visual.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.visual.directional_death_tilt"), directionalDeathTilt)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.visual.directional_death_tilt.tooltip"))
                .setSaveConsumer(v -> directionalDeathTilt = v)
                .build());
        // Each addEffect call adds a toggle and a strength slider whose consumers write the given
        // field pair.
        addEffect(builder, visual, "mining", miningFeedback, miningFeedbackStrength,
            v -> miningFeedback = v, v -> miningFeedbackStrength = v);
        addEffect(builder, visual, "placement", vehiclePlacement, vehiclePlacementStrength,
            v -> vehiclePlacement = v, v -> vehiclePlacementStrength = v);
        addEffect(builder, visual, "stretch", motionStretch, motionStretchStrength,
            v -> motionStretch = v, v -> motionStretchStrength = v);
        addEffect(builder, visual, "boat_tilt", boatTilt, boatTiltStrength,
            v -> boatTilt = v, v -> boatTiltStrength = v);
        addEffect(builder, visual, "minecart_effects", minecartEffects, minecartEffectsStrength,
            v -> minecartEffects = v, v -> minecartEffectsStrength = v);
        addEffect(builder, visual, "teleport_effects", teleportEffects, teleportEffectsStrength,
            v -> teleportEffects = v, v -> teleportEffectsStrength = v);
        visual.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.visual.riding_teleport_effects"), ridingTeleportEffects)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.visual.riding_teleport_effects.tooltip"))
                .setSaveConsumer(v -> ridingTeleportEffects = v)
                .build());
        visual.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.visual.mob_teleport_effects"), mobTeleportEffects)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.visual.mob_teleport_effects.tooltip"))
                .setSaveConsumer(v -> mobTeleportEffects = v)
                .build());
        // Shown in hundredths, so the default 0.5 is 50 and the slider's 0..400 maps to load()'s
        // 0..4 clamp.
        visual.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.visual.player_teleport_minimum_distance"),
                    Math.round(playerTeleportMinimumDistance * 100.0F), 0, 400)
                .setDefaultValue(50)
                .setTooltip(Component.translatable("config.vivid_move.visual.player_teleport_minimum_distance.tooltip"))
                .setSaveConsumer(v -> playerTeleportMinimumDistance = v / 100.0F)
                .build());
        addEffect(builder, visual, "hit", hitFeedback, hitFeedbackStrength,
            v -> hitFeedback = v, v -> hitFeedbackStrength = v);
        // Knockback strength has no matching toggle here, so it is a standalone slider on the same
        // percent scale.
        visual.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.visual.knockback.strength"), Math.round(knockbackFeedbackStrength * 100.0F), 0, 200)
                .setDefaultValue(100)
                .setTooltip(Component.translatable("config.vivid_move.visual.knockback.strength.tooltip"))
                .setSaveConsumer(v -> knockbackFeedbackStrength = v / 100.0F)
                .build());
        visual.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.visual.hit_camera_tilt"), hitCameraTilt)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("config.vivid_move.visual.hit_camera_tilt.tooltip"))
                .setSaveConsumer(v -> hitCameraTilt = v)
                .build());
        // The 0..300 range maps to the 0..3 clamp applied in load().
        visual.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable("config.vivid_move.visual.hit_camera_tilt.strength"), Math.round(hitCameraTiltStrength * 100.0F), 0, 300)
                .setDefaultValue(150)
                .setSaveConsumer(v -> hitCameraTiltStrength = v / 100.0F)
                .build());
        addEffect(builder, visual, "impact_wave", impactWave, impactWaveStrength,
            v -> impactWave = v, v -> impactWaveStrength = v);
        addEffect(builder, visual, "elytra_fov", elytraSpeedFov, elytraSpeedFovStrength,
            v -> elytraSpeedFov = v, v -> elytraSpeedFovStrength = v);
        visual.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.visual.fishing_line"), fishingLineToRod)
                .setDefaultValue(false)
                .setTooltip(Component.translatable("config.vivid_move.visual.fishing_line.tooltip"))
                .setSaveConsumer(v -> fishingLineToRod = v)
                .build());

        ConfigCategory blood = builder.getOrCreateCategory(Component.translatable("config.vivid_move.blood"));
        blood.addEntry(builder.entryBuilder()
                .startTextDescription(Component.translatable("config.vivid_move.blood.description"))
                .build());
        // Master blood switch; turning it off hides every blood effect through the getters without
        // changing the individual flags below.
        blood.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable("config.vivid_move.blood.master"), bloodVisuals)
                .setDefaultValue(false)
                .setTooltip(Component.translatable("config.vivid_move.blood.master.tooltip"))
                .setSaveConsumer(v -> bloodVisuals = v)
                .build());
        // Each addBloodEffect call adds a toggle and a strength slider under the blood key prefix.
        addBloodEffect(builder, blood, "body", bodyBlood, bodyBloodStrength,
            v -> bodyBlood = v, v -> bodyBloodStrength = v);
        addBloodEffect(builder, blood, "armor", armorBlood, armorBloodStrength,
            v -> armorBlood = v, v -> armorBloodStrength = v);
        addBloodEffect(builder, blood, "entity", entityBlood, entityBloodStrength,
            v -> entityBlood = v, v -> entityBloodStrength = v);
        addBloodEffect(builder, blood, "item", itemBlood, itemBloodStrength,
            v -> itemBlood = v, v -> itemBloodStrength = v);
        addBloodEffect(builder, blood, "armor_breaking", armorBreaking, armorBreakingStrength,
            v -> armorBreaking = v, v -> armorBreakingStrength = v);
        // Building creates the screen; the consumers and the saving runnable only run later, when
        // the user saves.
        return builder.build();
    }

    /**
     * Adds a toggle with default true and a 0..200 percent strength slider with default 100 under
     * "config.vivid_move.visual." plus the name; for "hit" the keys are ".hit", ".hit.tooltip" and
     * ".hit.strength", while every slider shares one tooltip key.
     */
    private static void addEffect(ConfigBuilder builder, ConfigCategory category, String name, boolean enabled, float strength,
                                  Consumer<Boolean> enabledSave, Consumer<Float> strengthSave) {
        String key = "config.vivid_move.visual." + name;
        category.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable(key), enabled)
                .setDefaultValue(true)
                .setTooltip(Component.translatable(key + ".tooltip"))
                .setSaveConsumer(enabledSave)
                .build());
        // The slider edits whole percents; the consumer divides by 100, so 150 is passed on as
        // 1.5.
        category.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable(key + ".strength"), Math.round(strength * 100.0F), 0, 200)
                .setDefaultValue(100)
                .setTooltip(Component.translatable("config.vivid_move.visual.strength.tooltip"))
                .setSaveConsumer(v -> strengthSave.accept(v / 100.0F))
                .build());
    }

    /**
     * Same pair of entries as addEffect, but under the "config.vivid_move.blood." prefix with its
     * own shared strength tooltip.
     */
    private static void addBloodEffect(ConfigBuilder builder, ConfigCategory category, String name, boolean enabled, float strength,
                                       Consumer<Boolean> enabledSave, Consumer<Float> strengthSave) {
        String key = "config.vivid_move.blood." + name;
        category.addEntry(builder.entryBuilder()
                .startBooleanToggle(Component.translatable(key), enabled)
                .setDefaultValue(true)
                .setTooltip(Component.translatable(key + ".tooltip"))
                .setSaveConsumer(enabledSave)
                .build());
        category.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable(key + ".strength"), Math.round(strength * 100.0F), 0, 200)
                .setDefaultValue(100)
                .setTooltip(Component.translatable("config.vivid_move.blood.strength.tooltip"))
                .setSaveConsumer(v -> strengthSave.accept(v / 100.0F))
                .build());
    }

    /**
     * Adds x, y, width and height sliders that write into values[0] to values[3], the layout
     * screen() builds; defaults are 1,3,6,2 for "sclera" and 2,3,4,2 for any other name, matching
     * the field initializers.
     */
    private static void addRegionEntries(ConfigBuilder builder, ConfigCategory category, String name, int[] values) {
        String key = "config.vivid_move.eyes." + name + ".";
        // Sliders bound each number on its own; keeping width within the grid for a given x is
        // left to EyeRegion.clamped() in the saving runnable.
        category.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable(key + "x"), values[0], 0, 7)
                .setDefaultValue(name.equals("sclera") ? 1 : 2)
                .setSaveConsumer(v -> values[0] = v)
                .build());
        category.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable(key + "y"), values[1], 0, 7)
                .setDefaultValue(3)
                .setSaveConsumer(v -> values[1] = v)
                .build());
        category.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable(key + "width"), values[2], 1, 8)
                .setDefaultValue(name.equals("sclera") ? 6 : 4)
                .setSaveConsumer(v -> values[2] = v)
                .build());
        category.addEntry(builder.entryBuilder()
                .startIntSlider(Component.translatable(key + "height"), values[3], 1, 8)
                .setDefaultValue(2)
                .setSaveConsumer(v -> values[3] = v)
                .build());
    }

    /**
     * Builds a new Data from the fields instead of changing the holder's instance, then hands it
     * to the holder and writes the file; it is synchronized on the class, the same lock load()
     * holds.
     */
    private static synchronized boolean save() {
        Data data = new Data();
        data.ikEnabled = ikEnabled;
        data.cameraSmooth = cameraSmooth;
        data.ledgeFootPlacement = ledgeFootPlacement;
        data.animateOtherPlayers = animateOtherPlayers;
        data.itemAnimationScaling = itemAnimationScaling;
        data.enableSimpleAttackAnimation = enableSimpleAttackAnimation;
        data.elytraLandingAnimation = elytraLandingAnimation;
        data.eyesEnabled = eyesEnabled;
        data.eyeEditorOpened = eyeEditorOpened;
        data.eyeTextureReadMode = eyeTextureReadMode;
        data.sclera = sclera;
        data.pupil = pupil;
        data.eyeHorizontal = eyeHorizontal;
        data.eyeVertical = eyeVertical;
        data.blinkMinTicks = blinkMinTicks;
        data.blinkMaxTicks = blinkMaxTicks;
        data.miningFeedback = miningFeedback;
        data.vehiclePlacement = vehiclePlacement;
        data.motionStretch = motionStretch;
        data.boatTilt = boatTilt;
        data.minecartEffects = minecartEffects;
        data.teleportEffects = teleportEffects;
        data.ridingTeleportEffects = ridingTeleportEffects;
        data.mobTeleportEffects = mobTeleportEffects;
        data.hitFeedback = hitFeedback;
        data.hitCameraTilt = hitCameraTilt;
        data.impactWave = impactWave;
        data.elytraSpeedFov = elytraSpeedFov;
        data.fishingLineToRod = fishingLineToRod;
        data.projectileRenderDelay = projectileRenderDelay;
        data.directionalDeathTilt = directionalDeathTilt;
        data.idleMinimumSeconds = idleMinimumSeconds;
        data.idleMaximumSeconds = idleMaximumSeconds;
        data.crouchTransition = crouchTransition;
        data.crouchTransitionTicks = crouchTransitionTicks;
        data.animationFadeInExtraTicks = animationFadeInExtraTicks;
        data.animationFadeOutExtraTicks = animationFadeOutExtraTicks;
        data.runInertia = runInertia;
        data.runInertiaStrength = runInertiaStrength;
        data.walkInertia = walkInertia;
        data.walkInertiaStrength = walkInertiaStrength;
        data.runJumpOptimization = runJumpOptimization;
        data.runJumpWindowTicks = runJumpWindowTicks;
        data.runJumpPlaybackSpeed = runJumpPlaybackSpeed;
        data.runStyle = runStyle;
        data.miningFeedbackStrength = miningFeedbackStrength;
        data.vehiclePlacementStrength = vehiclePlacementStrength;
        data.motionStretchStrength = motionStretchStrength;
        data.boatTiltStrength = boatTiltStrength;
        data.minecartEffectsStrength = minecartEffectsStrength;
        data.teleportEffectsStrength = teleportEffectsStrength;
        data.playerTeleportMinimumDistance = playerTeleportMinimumDistance;
        data.hitFeedbackStrength = hitFeedbackStrength;
        data.knockbackFeedbackStrength = knockbackFeedbackStrength;
        data.hitCameraTiltStrength = hitCameraTiltStrength;
        data.impactWaveStrength = impactWaveStrength;
        data.elytraSpeedFovStrength = elytraSpeedFovStrength;
        data.swordTrail = swordTrail;
        data.firstPersonWeaponTrail = firstPersonWeaponTrail;
        data.swordTrailStrength = swordTrailStrength;
        data.swordTrailEmissive = swordTrailEmissive;
        data.bloodVisuals = bloodVisuals;
        data.bodyBlood = bodyBlood;
        data.armorBlood = armorBlood;
        data.entityBlood = entityBlood;
        data.itemBlood = itemBlood;
        data.armorBreaking = armorBreaking;
        data.bodyBloodStrength = bodyBloodStrength;
        data.armorBloodStrength = armorBloodStrength;
        data.entityBloodStrength = entityBloodStrength;
        data.itemBloodStrength = itemBloodStrength;
        data.armorBreakingStrength = armorBreakingStrength;
        // Copies into ArrayLists because Data stores mutable Lists, while the fields hold
        // immutable Sets.
        data.disableFullBodyItems = new ArrayList<>(disableFullBodyItems);
        data.disableHeadAndHandsItems = new ArrayList<>(disableHeadAndHandsItems);
        ConfigHolder<Data> holder = holder();
        holder.setConfig(data);
        // settingsRevision is incremented after the write, so a reader that sees the new revision
        // can rely on the file having been written.
        holder.save();
        settingsRevision++;
        return true;
    }

    /**
     * Only called from load() and save(), which both hold the class lock, so the lazy creation
     * cannot run twice at the same time.
     */
    private static ConfigHolder<Data> holder() {
        if (configHolder == null) {
            // Registration also reads the existing file or falls back to Data's defaults; the null
            // check keeps registration to a single call.
            configHolder = AutoConfig.register(Data.class, GsonConfigSerializer::new);
        }
        return configHolder;
    }

    /**
     * Adds a thread that runs save() at JVM shutdown, so in-memory changes that were never saved
     * explicitly are still written.
     */
    private static synchronized void registerShutdownHook() {
        if (shutdownHookRegistered) {
            return;
        }
        shutdownHookRegistered = true;
        Runtime.getRuntime().addShutdownHook(new Thread(
            RalteTixClientConfig::save, "Vivid Move client config save"));
    }

    /**
     * Persisted by constant name in the JSON and lower-cased into translation keys, so renaming a
     * constant breaks stored values and labels.
     */
    public enum EyeTextureReadMode {
        AVERAGE,
        CENTER,
        DOMINANT
    }

    public enum RunStyle {
        STYLE_1,
        STYLE_2
    }

    /**
     * Persisted directly in Data; the constructor does not check values, so callers use clamped()
     * before storing a region.
     */
    public record EyeRegion(int x, int y, int width, int height) {
        /**
         * x and y are limited to 0..7, and width and height are kept between 1 and the room left
         * on the 8-cell grid; for example, (7, 2, 5, 9) becomes (7, 2, 1, 6), and a width of -3
         * becomes 1.
         */
        public EyeRegion clamped() {
            int cx = Math.max(0, Math.min(7, x));
            int cy = Math.max(0, Math.min(7, y));
            return new EyeRegion(cx, cy, Math.max(1, Math.min(8 - cx, width)), Math.max(1, Math.min(8 - cy, height)));
        }
    }

    /**
     * The three overloads unbox a nullable Data field and use the fallback when it is null; Java
     * picks the overload from the field's declared type.
     */
    private static float value(Float value, float fallback) {
        return value == null ? fallback : value;
    }

    private static int value(Integer value, int fallback) {
        return value == null ? fallback : value;
    }

    private static boolean value(Boolean value, boolean fallback) {
        return value == null ? fallback : value;
    }

    /**
     * A null value becomes 1.0 and a non-finite value becomes 1.0; otherwise it is clamped to
     * 0..2, so -0.5 gives 0.0 and 2.7 gives 2.0.
     */
    private static float strength(Float value) {
        float strength = value(value, 1.0F);
        return Float.isFinite(strength) ? Math.max(0.0F, Math.min(2.0F, strength)) : 1.0F;
    }

    /**
     * A null list gives an empty set; null, unparseable and unregistered entries are skipped, and
     * every kept entry is turned into "namespace:path" form.
     */
    private static Set<String> itemIds(List<String> values) {
        if (values == null) {
            return Set.of();
        }
        // The LinkedHashSet removes duplicates after normalization; its order does not carry over,
        // because the set returned by Set.copyOf has no defined iteration order.
        LinkedHashSet<String> valid = new LinkedHashSet<>();
        for (String value : values) {
            if (value != null && invalidItemId(value).isEmpty()) {
                // tryParse cannot return null here, because invalidItemId has already confirmed
                // the id parses and is registered.
                valid.add(Identifier.tryParse(value).toString());
            }
        }
        return Set.copyOf(valid);
    }

    /**
     * Returns empty for a parseable, registered id and otherwise a translatable error message, so
     * it serves both as the list editor's cell check and as itemIds' filter.
     */
    private static Optional<Component> invalidItemId(String value) {
        Identifier id = Identifier.tryParse(value);
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
            ? Optional.empty()
            : Optional.of(Component.translatable("config.vivid_move.animation.invalid_item"));
    }

    /**
     * Empty stacks never match. The check is an exact string match against the item's registry key
     * in "namespace:path" form; itemIds() stores every entry in that form, so diamond_sword matches
     * as minecraft:diamond_sword.
     */
    private static boolean matchesConfiguredItem(Set<String> ids, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return ids.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /**
     * The name sets the config file that AutoConfig reads and writes; renaming it would make the
     * client start from defaults in a new file.
     */
    @Config(name = "vivid_move-client")
    public static final class Data implements ConfigData {
        public Boolean ikEnabled = true;
        public Boolean cameraSmooth = true;
        public Boolean ledgeFootPlacement = true;
        public Boolean animateOtherPlayers = true;
        public Boolean itemAnimationScaling = true;
        public Boolean enableSimpleAttackAnimation = false;
        public Boolean elytraLandingAnimation = true;
        public Boolean eyesEnabled = false;
        public Boolean eyeEditorOpened = false;
        public EyeTextureReadMode eyeTextureReadMode = EyeTextureReadMode.AVERAGE;
        public EyeRegion sclera = new EyeRegion(1, 3, 6, 2);
        public EyeRegion pupil = new EyeRegion(2, 3, 4, 2);
        public Float eyeHorizontal = 0.72F;
        public Float eyeVertical = 0.55F;
        public Integer blinkMinTicks = 45;
        public Integer blinkMaxTicks = 165;
        public Boolean miningFeedback = true;
        public Boolean vehiclePlacement = true;
        public Boolean motionStretch = true;
        public Boolean boatTilt = true;
        public Boolean minecartEffects = true;
        public Boolean teleportEffects = true;
        public Boolean ridingTeleportEffects = true;
        public Boolean mobTeleportEffects = true;
        public Boolean hitFeedback = true;
        public Boolean hitCameraTilt = true;
        public Boolean impactWave = true;
        public Boolean elytraSpeedFov = true;
        public Boolean fishingLineToRod = false;
        public Boolean projectileRenderDelay = true;
        public Boolean directionalDeathTilt = true;
        public Integer idleMinimumSeconds = 15;
        public Integer idleMaximumSeconds = 35;
        public Boolean crouchTransition = true;
        public Integer crouchTransitionTicks = 5;
        public Integer animationFadeInExtraTicks = 1;
        public Integer animationFadeOutExtraTicks = 1;
        public Boolean runInertia = true;
        public Float runInertiaStrength = 0.4F;
        public Boolean walkInertia = true;
        public Float walkInertiaStrength = 0.45F;
        public Boolean runJumpOptimization = true;
        public Integer runJumpWindowTicks = 18;
        public Float runJumpPlaybackSpeed = 0.18F;
        public RunStyle runStyle = RunStyle.STYLE_1;
        public Float miningFeedbackStrength = 1.0F;
        public Float vehiclePlacementStrength = 1.0F;
        public Float motionStretchStrength = 1.0F;
        public Float boatTiltStrength = 1.0F;
        public Float minecartEffectsStrength = 1.0F;
        public Float teleportEffectsStrength = 1.0F;
        public Float playerTeleportMinimumDistance = 0.5F;
        public Float hitFeedbackStrength = 1.0F;
        public Float knockbackFeedbackStrength = 1.0F;
        public Float hitCameraTiltStrength = 1.5F;
        public Float impactWaveStrength = 1.0F;
        public Float elytraSpeedFovStrength = 1.0F;
        public Boolean swordTrail = true;
        public Boolean firstPersonWeaponTrail = false;
        public Float swordTrailStrength = 1.0F;
        public Boolean swordTrailEmissive = false;
        public Boolean bloodVisuals = false;
        public Boolean bodyBlood = true;
        public Boolean armorBlood = true;
        public Boolean entityBlood = true;
        public Boolean itemBlood = true;
        public Boolean armorBreaking = true;
        public Float bodyBloodStrength = 1.0F;
        public Float armorBloodStrength = 1.0F;
        public Float entityBloodStrength = 1.0F;
        public Float itemBloodStrength = 1.0F;
        public Float armorBreakingStrength = 1.0F;
        /**
         * Holds ids as written, possibly short or invalid; load() cleans them through itemIds
         * before use.
         */
        public List<String> disableFullBodyItems = new ArrayList<>();
        public List<String> disableHeadAndHandsItems = new ArrayList<>();
    }
}
