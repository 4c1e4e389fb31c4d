/*
 * Keeps the client settings in static fields, reads and writes them as JSON through AutoConfig
 * with a Gson serializer, and builds a Cloth Config screen to edit them. load() takes a Data
 * snapshot from the holder, replaces nulls with fallbacks and clamps ranged values into the same
 * ranges the screen sliders use. It then saves the normalized result back. save() works the other
 * way: it copies every static field into a fresh Data, writes it and bumps a revision counter that
 * other code can poll. Most screen entries write straight into the static fields on save, while
 * eye regions, item lists and the server combat flag are staged locally and committed by one
 * saving runnable. save() and load() share the class lock, and the first load() registers a
 * shutdown hook that saves once more when the JVM exits.
 */
package com.raltetix.universal.neoforge.fabric;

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

public final class RalteTixClientConfig {
    /**
     * Created lazily by holder() and null until the first load() or save(). load() uses that null
     * to tell a first registration from a reload.
     */
    private static ConfigHolder<Data> configHolder;
    /**
     * Guards registerShutdownHook() so that repeated load() calls add only one hook thread.
     */
    private static boolean shutdownHookRegistered;
    private static boolean ikEnabled = true;
    private static boolean cameraSmooth = true;
    private static boolean ledgeFootPlacement = true;
    private static boolean animateOtherPlayers = true;
    private static boolean itemAnimationScaling = true;
    private static boolean enableSimpleAttackAnimation = false;
    private static boolean elytraLandingAnimation = true;
    /**
     * Starts false, like Data.eyesEnabled. Outside the screen, only load() and setEyes() change
     * it.
     */
    private static boolean eyesEnabled;
    /**
     * Once true it stays true: markEyeEditorOpened() never clears it, and shouldOpenEyeEditor()
     * returns its negation.
     */
    private static boolean eyeEditorOpened;
    private static EyeTextureReadMode eyeTextureReadMode = EyeTextureReadMode.AVERAGE;
    /**
     * Regions are cells on an 8 by 8 grid, kept in range by EyeRegion.clamped(). These starting
     * values equal the Data defaults and the slider defaults in addRegionEntries().
     */
    private static EyeRegion sclera = new EyeRegion(1, 3, 6, 2);
    private static EyeRegion pupil = new EyeRegion(2, 3, 4, 2);
    /**
     * Stored as fractions but edited as whole percents on 0 to 200 sliders, so 0.72F shows as 72.
     */
    private static float eyeHorizontal = 0.72F, eyeVertical = 0.55F;
    /**
     * load() raises blinkMaxTicks to at least blinkMinTicks. With these defaults the pair stays 45
     * and 165.
     */
    private static int blinkMinTicks = 45, blinkMaxTicks = 165;
    /**
     * The initial values here match the Data field defaults and the screen's setDefaultValue
     * calls, so a change to one default has to be made in all three places.
     */
    private static boolean miningFeedback = true, vehiclePlacement = true, motionStretch = true, boatTilt = true,
        minecartEffects = true, teleportEffects = true, ridingTeleportEffects = true, mobTeleportEffects = true,
        hitFeedback = true, hitCameraTilt = true, impactWave = true, swordTrail = true,
        firstPersonWeaponTrail = false, swordTrailEmissive = false, elytraSpeedFov = true, fishingLineToRod = false,
        projectileRenderDelay = true, directionalDeathTilt = true, crouchTransition = true,
        runInertia = true, walkInertia = true, runJumpOptimization = true;
    /**
     * Same rule as the blink ticks: load() lifts the maximum to the minimum, so a stored 40 and 20
     * become 40 and 40.
     */
    private static int idleMinimumSeconds = 15, idleMaximumSeconds = 35;
    private static int crouchTransitionTicks = 5;
    private static int animationFadeInExtraTicks = 1;
    private static int animationFadeOutExtraTicks = 1;
    /**
     * Clamped by load() into 0 to 2. The screen edits them as percents, so 0.40F shows as 40.
     */
    private static float runInertiaStrength = 0.40F;
    private static float walkInertiaStrength = 0.45F;
    private static int runJumpWindowTicks = 18;
    private static float runJumpPlaybackSpeed = 0.18F;
    /**
     * load() replaces it only when the file holds a non-null value, so a missing style keeps the
     * current one.
     */
    private static RunStyle runStyle = RunStyle.STYLE_1;
    /**
     * load() clamps playerTeleportMinimumDistance to 0 to 4, hitCameraTiltStrength to 0 to 3 and
     * elytraSpeedFovStrength to 0 to 2. The screen edits each of them as a percent slider.
     */
    private static float miningFeedbackStrength = 1F, vehiclePlacementStrength = 1F, motionStretchStrength = 1F,
        boatTiltStrength = 1F, minecartEffectsStrength = 1F, teleportEffectsStrength = 1F, playerTeleportMinimumDistance = 0.5F,
        hitFeedbackStrength = 1F, knockbackFeedbackStrength = 1F, hitCameraTiltStrength = 1.5F, impactWaveStrength = 1F,
        elytraSpeedFovStrength = 1F, swordTrailStrength = 1F;
    /**
     * bloodVisuals is a master switch: each per-kind getter below ANDs its own flag with it, so
     * the kind flags keep their values while the master is off.
     */
    private static boolean bloodVisuals = false, bodyBlood = true, armorBlood = true, entityBlood = true,
        itemBlood = true, armorBreaking = true;
    /**
     * Each of these passes through strength() on load, which clamps it into 0 to 2 and maps a
     * non-finite value to 1.
     */
    private static float bodyBloodStrength = 1F, armorBloodStrength = 1F, entityBloodStrength = 1F,
        itemBloodStrength = 1F, armorBreakingStrength = 1F;
    /**
     * Hold normalized namespace:path ids and are built only by itemIds(), which returns immutable
     * sets. Updates therefore replace the whole set rather than editing it.
     */
    private static Set<String> disableFullBodyItems = Set.of(), disableHeadAndHandsItems = Set.of();
    /**
     * Increases by one on each save(), including the save at the end of load(). Readers compare it
     * with a value they stored earlier to notice that settings changed.
     */
    private static long settingsRevision;
    private RalteTixClientConfig() {
    }

    /**
     * Can be called more than once: the hook is added once, the holder is registered once, and
     * later calls re-read the file before copying it into the fields.
     */
    public static synchronized void load() {
        registerShutdownHook();
        // Checked before holder() because holder() creates the holder. AutoConfig.register reads
        // the file while registering, so only an already-registered holder needs an explicit
        // load() to pick up edits made on disk.
        boolean alreadyRegistered = configHolder != null;
        ConfigHolder<Data> holder = holder();
        if (alreadyRegistered) {
            holder.load();
        }
        // If getConfig() returns null, every field keeps its current value and the save() below
        // writes those values out.
        Data data = holder.getConfig();
        if (data != null) {
            // Two fallback styles appear below. Some fields use a fixed default, such as true
            // here; others use the field's current value. On the first load the two agree, but on
            // a reload a null entry resets the first kind to its default and leaves the second
            // kind unchanged.
            ikEnabled = value(data.ikEnabled, true);
            cameraSmooth = value(data.cameraSmooth, true);
            ledgeFootPlacement = value(data.ledgeFootPlacement, true);
            animateOtherPlayers = value(data.animateOtherPlayers, animateOtherPlayers);
            itemAnimationScaling = value(data.itemAnimationScaling, itemAnimationScaling);
            enableSimpleAttackAnimation = value(data.enableSimpleAttackAnimation, false);
            elytraLandingAnimation = value(data.elytraLandingAnimation, true);
            eyesEnabled = value(data.eyesEnabled, false);
            eyeEditorOpened = value(data.eyeEditorOpened, eyeEditorOpened);
            if (data.eyeTextureReadMode != null) {
                eyeTextureReadMode = data.eyeTextureReadMode;
            }
            if (data.sclera != null) {
                // clamped() pulls regions edited by hand in the file back inside the 8 by 8 grid
                // before any use.
                sclera = data.sclera.clamped();
            }
            if (data.pupil != null) {
                pupil = data.pupil.clamped();
            }
            eyeHorizontal = value(data.eyeHorizontal, eyeHorizontal);
            eyeVertical = value(data.eyeVertical, eyeVertical);
            // The minimum is assigned first because the next line compares against the new value.
            // For example, a stored min 200 and max 100 give 200 and 200.
            blinkMinTicks = value(data.blinkMinTicks, blinkMinTicks);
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
            // Non-finite strengths fall back to 1 and finite ones are clamped into 0 to 2: NaN
            // becomes 1F, 3.5F becomes 2F and -1F becomes 0F.
            float trailStrength = value(data.swordTrailStrength, 1F);
            swordTrailStrength = Float.isFinite(trailStrength) ? Math.max(0F, Math.min(2F, trailStrength)) : 1F;
            swordTrailEmissive = value(data.swordTrailEmissive, false);
            elytraSpeedFov = value(data.elytraSpeedFov, elytraSpeedFov);
            fishingLineToRod = value(data.fishingLineToRod, fishingLineToRod);
            projectileRenderDelay = value(data.projectileRenderDelay, projectileRenderDelay);
            directionalDeathTilt = value(data.directionalDeathTilt, directionalDeathTilt);
            // Same order rule as the blink ticks: the minimum is read before the maximum is raised
            // to it.
            idleMinimumSeconds = value(data.idleMinimumSeconds, idleMinimumSeconds);
            idleMaximumSeconds = Math.max(idleMinimumSeconds, value(data.idleMaximumSeconds, idleMaximumSeconds));
            crouchTransition = value(data.crouchTransition, crouchTransition);
            // Clamped into the same 1 to 12 range as its screen slider, so a hand-edited 0 becomes
            // 1 and 20 becomes 12.
            crouchTransitionTicks = Math.max(1, Math.min(12, value(data.crouchTransitionTicks, crouchTransitionTicks)));
            // Unlike most neighbouring fields, these two fall back to the literal 1, not the
            // current value, and are clamped into 0 to 10.
            animationFadeInExtraTicks = Math.max(0, Math.min(10, value(data.animationFadeInExtraTicks, 1)));
            animationFadeOutExtraTicks = Math.max(0, Math.min(10, value(data.animationFadeOutExtraTicks, 1)));
            runInertia = value(data.runInertia, runInertia);
            runInertiaStrength = Math.max(0F, Math.min(2F, value(data.runInertiaStrength, runInertiaStrength)));
            walkInertia = value(data.walkInertia, walkInertia);
            walkInertiaStrength = Math.max(0F, Math.min(2F, value(data.walkInertiaStrength, walkInertiaStrength)));
            runJumpOptimization = value(data.runJumpOptimization, runJumpOptimization);
            // The window is kept in 2 to 60 ticks and the playback speed in 0.05 to 0.60, matching
            // the 2..60 slider and the 5..60 percent slider in screen().
            runJumpWindowTicks = Math.max(2, Math.min(60, value(data.runJumpWindowTicks, runJumpWindowTicks)));
            runJumpPlaybackSpeed = Math.max(0.05F,
                Math.min(0.60F, value(data.runJumpPlaybackSpeed, runJumpPlaybackSpeed)));
            if (data.runStyle != null) {
                runStyle = data.runStyle;
            }
            miningFeedbackStrength = value(data.miningFeedbackStrength, miningFeedbackStrength);
            vehiclePlacementStrength = value(data.vehiclePlacementStrength, vehiclePlacementStrength);
            motionStretchStrength = value(data.motionStretchStrength, motionStretchStrength);
            boatTiltStrength = value(data.boatTiltStrength, boatTiltStrength);
            minecartEffectsStrength = value(data.minecartEffectsStrength, minecartEffectsStrength);
            teleportEffectsStrength = value(data.teleportEffectsStrength, teleportEffectsStrength);
            // Kept in 0 to 4, the range that the 0 to 400 percent slider in screen() can produce.
            playerTeleportMinimumDistance = Math.max(0F,
                Math.min(4F, value(data.playerTeleportMinimumDistance, playerTeleportMinimumDistance)));
            hitFeedbackStrength = value(data.hitFeedbackStrength, hitFeedbackStrength);
            knockbackFeedbackStrength = value(data.knockbackFeedbackStrength, knockbackFeedbackStrength);
            // The 0 to 3 clamp matches the 0 to 300 slider; the 1.5F default shows there as 150.
            hitCameraTiltStrength = Math.max(0F,
                Math.min(3F, value(data.hitCameraTiltStrength, hitCameraTiltStrength)));
            impactWaveStrength = value(data.impactWaveStrength, impactWaveStrength);
            elytraSpeedFovStrength = Math.max(0F,
                Math.min(2F, value(data.elytraSpeedFovStrength, elytraSpeedFovStrength)));
            // Blood flags fall back to their literal defaults, so a reload with null entries
            // resets them instead of keeping the current values.
            bloodVisuals = value(data.bloodVisuals, false);
            bodyBlood = value(data.bodyBlood, true);
            armorBlood = value(data.armorBlood, true);
            entityBlood = value(data.entityBlood, true);
            itemBlood = value(data.itemBlood, true);
            armorBreaking = value(data.armorBreaking, true);
            bodyBloodStrength = strength(data.bodyBloodStrength);
            armorBloodStrength = strength(data.armorBloodStrength);
            entityBloodStrength = strength(data.entityBloodStrength);
            itemBloodStrength = strength(data.itemBloodStrength);
            armorBreakingStrength = strength(data.armorBreakingStrength);
            // itemIds() drops duplicates and ids that don't parse or aren't registered, so the
            // in-memory sets can be smaller than the stored lists.
            disableFullBodyItems = itemIds(data.disableFullBodyItems);
            disableHeadAndHandsItems = itemIds(data.disableHeadAndHandsItems);
        }
        // Runs even when data was null. It rewrites the file with the normalized, clamped values
        // and bumps settingsRevision.
        save();
    }

    /**
     * This getter, like the others of its kind, returns the static field as last set by load(),
     * the screen, setEyes() or markEyeEditorOpened(). None of them reads the file.
     */
    public static boolean ikEnabled() {
        return ikEnabled;
    }

    public static boolean ledgeFootPlacement() {
        return ledgeFootPlacement;
    }

    public static boolean animateOtherPlayers() {
        return animateOtherPlayers;
    }

    public static boolean itemAnimationScaling() {
        return itemAnimationScaling;
    }

    public static boolean enableSimpleAttackAnimation() {
        return enableSimpleAttackAnimation;
    }

    public static boolean elytraLandingAnimation() {
        return elytraLandingAnimation;
    }

    public static boolean eyesEnabled() {
        return eyesEnabled;
    }

    /**
     * True until markEyeEditorOpened() has run once. After a restart it stays true until load()
     * reads eyeEditorOpened back as true.
     */
    public static boolean shouldOpenEyeEditor() {
        return !eyeEditorOpened;
    }

    public static EyeTextureReadMode eyeTextureReadMode() {
        return eyeTextureReadMode;
    }

    public static EyeRegion sclera() {
        return sclera;
    }

    public static EyeRegion pupil() {
        return pupil;
    }

    public static float eyeHorizontal() {
        return eyeHorizontal;
    }

    public static float eyeVertical() {
        return eyeVertical;
    }

    public static int blinkMinTicks() {
        return blinkMinTicks;
    }

    public static int blinkMaxTicks() {
        return blinkMaxTicks;
    }

    public static boolean miningFeedback() {
        return miningFeedback;
    }

    public static float miningFeedbackStrength() {
        return miningFeedbackStrength;
    }

    public static boolean vehiclePlacement() {
        return vehiclePlacement;
    }

    public static float vehiclePlacementStrength() {
        return vehiclePlacementStrength;
    }

    public static boolean motionStretch() {
        return motionStretch;
    }

    public static float motionStretchStrength() {
        return motionStretchStrength;
    }

    public static boolean boatTilt() {
        return boatTilt;
    }

    public static float boatTiltStrength() {
        return boatTiltStrength;
    }

    public static boolean minecartEffects() {
        return minecartEffects;
    }

    public static float minecartEffectsStrength() {
        return minecartEffectsStrength;
    }

    public static boolean teleportEffects() {
        return teleportEffects;
    }

    public static boolean ridingTeleportEffects() {
        return ridingTeleportEffects;
    }

    public static boolean mobTeleportEffects() {
        return mobTeleportEffects;
    }

    public static float teleportEffectsStrength() {
        return teleportEffectsStrength;
    }

    public static float playerTeleportMinimumDistance() {
        return playerTeleportMinimumDistance;
    }

    public static boolean hitFeedback() {
        return hitFeedback;
    }

    public static float hitFeedbackStrength() {
        return hitFeedbackStrength;
    }

    public static float knockbackFeedbackStrength() {
        return knockbackFeedbackStrength;
    }

    public static boolean hitCameraTilt() {
        return hitCameraTilt;
    }

    public static float hitCameraTiltStrength() {
        return hitCameraTiltStrength;
    }

    public static boolean impactWave() {
        return impactWave;
    }

    public static float impactWaveStrength() {
        return impactWaveStrength;
    }

    public static boolean swordTrail() {
        return swordTrail;
    }

    public static boolean firstPersonWeaponTrail() {
        return firstPersonWeaponTrail;
    }

    public static float swordTrailStrength() {
        return swordTrailStrength;
    }

    public static boolean swordTrailEmissive() {
        return swordTrailEmissive;
    }

    public static boolean cameraSmooth() {
        return cameraSmooth;
    }

    public static boolean elytraSpeedFov() {
        return elytraSpeedFov;
    }

    public static float elytraSpeedFovStrength() {
        return elytraSpeedFovStrength;
    }

    public static boolean fishingLineToRod() {
        return fishingLineToRod;
    }

    public static boolean projectileRenderDelay() {
        return projectileRenderDelay;
    }

    public static boolean directionalDeathTilt() {
        return directionalDeathTilt;
    }

    public static int idleMinimumSeconds() {
        return idleMinimumSeconds;
    }

    public static int idleMaximumSeconds() {
        return idleMaximumSeconds;
    }

    public static boolean crouchTransition() {
        return crouchTransition;
    }

    public static int crouchTransitionTicks() {
        return crouchTransitionTicks;
    }

    public static int animationFadeInExtraTicks() {
        return animationFadeInExtraTicks;
    }

    public static int animationFadeOutExtraTicks() {
        return animationFadeOutExtraTicks;
    }

    public static boolean runInertia() {
        return runInertia;
    }

    public static float runInertiaStrength() {
        return runInertiaStrength;
    }

    public static boolean walkInertia() {
        return walkInertia;
    }

    public static float walkInertiaStrength() {
        return walkInertiaStrength;
    }

    public static boolean runJumpOptimization() {
        return runJumpOptimization;
    }

    public static int runJumpWindowTicks() {
        return runJumpWindowTicks;
    }

    public static float runJumpPlaybackSpeed() {
        return runJumpPlaybackSpeed;
    }

    public static RunStyle runStyle() {
        return runStyle;
    }

    public static boolean bloodVisuals() {
        return bloodVisuals;
    }

    /**
     * Each blood kind reports true only while the master bloodVisuals flag is also on. The
     * strength getters below are not gated this way.
     */
    public static boolean bodyBlood() {
        return bloodVisuals && bodyBlood;
    }

    public static boolean armorBlood() {
        return bloodVisuals && armorBlood;
    }

    public static boolean entityBlood() {
        return bloodVisuals && entityBlood;
    }

    public static boolean itemBlood() {
        return bloodVisuals && itemBlood;
    }

    public static boolean armorBreaking() {
        return bloodVisuals && armorBreaking;
    }

    public static float bodyBloodStrength() {
        return bodyBloodStrength;
    }

    public static float armorBloodStrength() {
        return armorBloodStrength;
    }

    public static float entityBloodStrength() {
        return entityBloodStrength;
    }

    public static float itemBloodStrength() {
        return itemBloodStrength;
    }

    public static float armorBreakingStrength() {
        return armorBreakingStrength;
    }

    /**
     * Hashes the master flag, every kind flag and every blood strength, so a caller holding the
     * previous value can notice a change in any of them. Equal hashes don't strictly prove equal
     * settings.
     */
    public static int bloodVisualSignature() {
        return Objects.hash(bloodVisuals, bodyBlood, armorBlood, entityBlood, itemBlood, armorBreaking,
            bodyBloodStrength, armorBloodStrength, entityBloodStrength, itemBloodStrength, armorBreakingStrength);
    }

    /**
     * Changes on every save(), whatever was saved, so it signals any settings write rather than a
     * change to one field.
     */
    public static long settingsRevision() {
        return settingsRevision;
    }

    /**
     * Compares the item's registry id string against the normalized set. An entry typed as "stone"
     * was stored by itemIds() as "minecraft:stone" and so still matches.
     */
    public static boolean disablesFullBody(ItemStack stack) {
        return matchesConfiguredItem(disableFullBodyItems, stack);
    }

    public static boolean disablesHeadAndHands(ItemStack stack) {
        return matchesConfiguredItem(disableHeadAndHandsItems, stack);
    }

    /**
     * Clamps both regions before storing them and writes the file at once. Both regions must be
     * non-null, since clamped() is called on them directly.
     */
    public static void setEyes(boolean enabled, EyeRegion whiteRegion, EyeRegion pupilRegion) {
        eyesEnabled = enabled;
        sclera = whiteRegion.clamped();
        pupil = pupilRegion.clamped();
        save();
    }

    /**
     * Saves only on the first call; later calls return without touching the file or the revision.
     */
    public static void markEyeEditorOpened() {
        if (eyeEditorOpened) {
            return;
        }
        eyeEditorOpened = true;
        save();
    }

    /**
     * Returns a new screen on each call, with start values taken from the current fields. Fields
     * change only when the user saves; closing without saving leaves them as they were.
     */
    public static Screen screen(Screen parent) {
        // One-element arrays let the save-consumer lambdas hand results to the saving runnable,
        // since lambdas capture only effectively final locals.
        boolean[] nextEyesEnabled = {eyesEnabled};
        int[] nextSclera = {sclera.x(), sclera.y(), sclera.width(), sclera.height()};
        int[] nextPupil = {pupil.x(), pupil.y(), pupil.width(), pupil.height()};
        ConfigBuilder builder = ConfigBuilder.create().setParentScreen(parent)
            .setTitle(Component.translatable("config.vivid_move.title")).setDoesConfirmSave(true);
        // Captured once so that the runnable sends an update only if the toggle ends up different
        // from the value shown when the screen opened.
        boolean originalServerCombat = RalteTixClientCore.serverCombatEnabled();
        boolean[] nextServerCombat = {originalServerCombat};
        ConfigCategory server = builder
            .getOrCreateCategory(Component.translatable("config.vivid_move.server"));
        // Chooses the admin or the read-only description from canEditServerConfig() at build time.
        // The text does not change while the screen stays open.
        server.addEntry(builder.entryBuilder()
            .startTextDescription(Component.translatable(
                RalteTixClientCore.canEditServerConfig()
                    ? "config.vivid_move.server.description.admin"
                    : "config.vivid_move.server.description.read_only"))
            .build());
        BooleanListEntry combatEntry = builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.server.combat"), originalServerCombat)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.server.combat.tooltip"))
            .setSaveConsumer(value -> nextServerCombat[0] = value).build();
        // A user without edit rights sees the toggle but cannot change it, so nextServerCombat
        // stays equal to originalServerCombat and nothing is sent.
        combatEntry.setEditable(RalteTixClientCore.canEditServerConfig());
        server.addEntry(combatEntry);
        ConfigCategory animation = builder
            .getOrCreateCategory(Component.translatable("config.vivid_move.animation"));
        animation.addEntry(builder.entryBuilder().startTextDescription(
                Component.translatable("config.vivid_move.animation.description")).build());
        // Unlike the eye and item settings, this entry and most others write the static field
        // directly from their save consumer.
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.ik"), ikEnabled)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.ik.tooltip"))
            .setSaveConsumer(value -> ikEnabled = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.camera_smooth"), cameraSmooth)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.camera_smooth.tooltip"))
            .setSaveConsumer(value -> cameraSmooth = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.ledge_feet"), ledgeFootPlacement)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.ledge_feet.tooltip"))
            .setSaveConsumer(value -> ledgeFootPlacement = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.animation.other_players"), animateOtherPlayers)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.animation.other_players.tooltip"))
            .setSaveConsumer(value -> animateOtherPlayers = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.animation.simple_attack"), enableSimpleAttackAnimation)
            .setDefaultValue(false)
            .setTooltip(Component.translatable("config.vivid_move.animation.simple_attack.tooltip"))
            .setSaveConsumer(value -> enableSimpleAttackAnimation = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.animation.elytra_landing"), elytraLandingAnimation)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.animation.elytra_landing.tooltip"))
            .setSaveConsumer(value -> elytraLandingAnimation = value)
            .build());
        // The display key is built from the lowercased constant name; STYLE_2, for example, uses
        // "config.vivid_move.run_style.style_2". Renaming a constant therefore needs a matching
        // translation key.
        animation.addEntry(builder
            .entryBuilder()
            .startEnumSelector(Component.translatable("config.vivid_move.run_style"), RunStyle.class, runStyle)
            .setDefaultValue(RunStyle.STYLE_1)
            .setEnumNameProvider(value -> Component
                .translatable("config.vivid_move.run_style." + value.name().toLowerCase(Locale.ROOT)))
            .setTooltip(Component.translatable("config.vivid_move.run_style.tooltip"))
            .setSaveConsumer(value -> runStyle = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.animation.item_scaling"),
                itemAnimationScaling)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.animation.item_scaling.tooltip"))
            .setSaveConsumer(value -> itemAnimationScaling = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.crouch_transition"), crouchTransition)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.crouch_transition.tooltip"))
            .setSaveConsumer(value -> crouchTransition = value)
            .build());
        // The slider bounds 1 to 12 match the clamp applied in load().
        animation.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.crouch_transition.ticks"),
                crouchTransitionTicks, 1, 12)
            .setDefaultValue(5)
            .setTooltip(Component.translatable("config.vivid_move.crouch_transition.ticks.tooltip"))
            .setSaveConsumer(value -> crouchTransitionTicks = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startIntSlider(
                Component.translatable("config.vivid_move.animation.fade_in_extra_ticks"),
                animationFadeInExtraTicks, 0, 10)
            .setDefaultValue(1)
            .setTooltip(Component.translatable(
                "config.vivid_move.animation.fade_in_extra_ticks.tooltip"))
            .setSaveConsumer(value -> animationFadeInExtraTicks = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startIntSlider(
                Component.translatable("config.vivid_move.animation.fade_out_extra_ticks"),
                animationFadeOutExtraTicks, 0, 10)
            .setDefaultValue(1)
            .setTooltip(Component.translatable(
                "config.vivid_move.animation.fade_out_extra_ticks.tooltip"))
            .setSaveConsumer(value -> animationFadeOutExtraTicks = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.run_inertia"), runInertia)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.run_inertia.tooltip"))
            .setSaveConsumer(value -> runInertia = value)
            .build());
        // Percent slider for a fractional field: the start value is round(0.40F * 100) = 40, and
        // saving 55 stores 0.55F.
        animation.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.run_inertia.strength"),
                Math.round(runInertiaStrength * 100), 0, 200)
            .setDefaultValue(40)
            .setTooltip(Component.translatable("config.vivid_move.run_inertia.strength.tooltip"))
            .setSaveConsumer(value -> runInertiaStrength = value / 100F)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.walk_inertia"), walkInertia)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.walk_inertia.tooltip"))
            .setSaveConsumer(value -> walkInertia = value)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.walk_inertia.strength"),
                Math.round(walkInertiaStrength * 100), 0, 200)
            .setDefaultValue(45)
            .setTooltip(Component.translatable("config.vivid_move.walk_inertia.strength.tooltip"))
            .setSaveConsumer(value -> walkInertiaStrength = value / 100F)
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.run_jump"), runJumpOptimization)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.run_jump.tooltip"))
            .setSaveConsumer(value -> runJumpOptimization = value)
            .build());
        // The bounds 2 to 60 match the clamp in load(), so the slider cannot produce a value that
        // load() would change.
        animation.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.run_jump.window"),
                runJumpWindowTicks, 2, 60)
            .setDefaultValue(18)
            .setTooltip(Component.translatable("config.vivid_move.run_jump.window.tooltip"))
            .setSaveConsumer(value -> runJumpWindowTicks = value)
            .build());
        // Same percent mapping, with bounds 5 to 60 that equal the 0.05 to 0.60 clamp in load().
        // The default 18 stands for 0.18F.
        animation.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.run_jump.speed"),
                Math.round(runJumpPlaybackSpeed * 100F), 5, 60)
            .setDefaultValue(18)
            .setTooltip(Component.translatable("config.vivid_move.run_jump.speed.tooltip"))
            .setSaveConsumer(value -> runJumpPlaybackSpeed = value / 100F)
            .build());
        // Every registered item id as a string, sorted alphabetically, used as the dropdown
        // choices for both item lists.
        List<String> availableItems = BuiltInRegistries.ITEM.keySet().stream().map(Object::toString).sorted()
            .toList();
        // Hold the text picked in each add dropdown; a blank value means nothing to add.
        String[] addFullBody = {""}, addHeadHands = {""};
        // Copied into ArrayLists so the runnable can append to them. On save, each list entry
        // replaces the reference with its own copy.
        AtomicReference<List<String>> nextFullBody = new AtomicReference<>(new ArrayList<>(disableFullBodyItems));
        AtomicReference<List<String>> nextHeadHands = new AtomicReference<>(new ArrayList<>(disableHeadAndHandsItems));
        // Suggestion mode lets the field take typed text as well as a listed id. Whatever ends up
        // here passes through itemIds() in the runnable, so an unknown id is dropped there.
        animation.addEntry(builder
            .entryBuilder()
            .startStringDropdownMenu(Component.translatable("config.vivid_move.animation.disable_full.add"), "")
            .setSelections(availableItems)
            .setSuggestionMode(true)
            .setTooltip(Component.translatable("config.vivid_move.animation.disable_full.add.tooltip"))
            .setSaveConsumer(value -> addFullBody[0] = value)
            .build());
        // invalidItemId marks cells whose text doesn't parse or doesn't name a registered item.
        // itemIds() also drops such cells when the screen saves.
        animation.addEntry(builder
            .entryBuilder()
            .startStrList(Component.translatable("config.vivid_move.animation.disable_full.list"), nextFullBody.get())
            .setDefaultValue(List.of())
            .setExpanded(true)
            .setDeleteButtonEnabled(true)
            .setCellErrorSupplier(RalteTixClientConfig::invalidItemId)
            .setTooltip(Component.translatable("config.vivid_move.animation.disable_full.list.tooltip"))
            .setSaveConsumer(value -> nextFullBody.set(new ArrayList<>(value)))
            .build());
        animation.addEntry(builder
            .entryBuilder()
            .startStringDropdownMenu(Component.translatable("config.vivid_move.animation.disable_head_hands.add"), "")
            .setSelections(availableItems)
            .setSuggestionMode(true)
            .setTooltip(Component.translatable("config.vivid_move.animation.disable_head_hands.add.tooltip"))
            .setSaveConsumer(value -> addHeadHands[0] = value)
            .build());
        // Same staging as the full-body list: the edited list replaces nextHeadHands, and the
        // runnable adds the dropdown pick before normalizing.
        animation.addEntry(builder
            .entryBuilder()
            .startStrList(Component.translatable("config.vivid_move.animation.disable_head_hands.list"),
                nextHeadHands.get())
            .setDefaultValue(List.of())
            .setExpanded(true)
            .setDeleteButtonEnabled(true)
            .setCellErrorSupplier(RalteTixClientConfig::invalidItemId)
            .setTooltip(Component.translatable("config.vivid_move.animation.disable_head_hands.list.tooltip"))
            .setSaveConsumer(value -> nextHeadHands.set(new ArrayList<>(value)))
            .build());
        ConfigCategory idle = builder
            .getOrCreateCategory(Component.translatable("config.vivid_move.idle"));
        idle.addEntry(builder.entryBuilder().startTextDescription(
                Component.translatable("config.vivid_move.idle.description")).build());
        // The idle sliders aren't tied to each other here. If the saved maximum is below the
        // minimum, the next load() raises it.
        idle.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.idle.minimum"), idleMinimumSeconds, 5, 120)
            .setDefaultValue(15).setSaveConsumer(v -> idleMinimumSeconds = v).build());
        idle.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.idle.maximum"), idleMaximumSeconds, 5, 180)
            .setDefaultValue(35).setSaveConsumer(v -> idleMaximumSeconds = v).build());
        // Eye enable state and regions are staged in arrays; the read mode, offsets and blink
        // ticks are written directly.
        ConfigCategory eyes = builder.getOrCreateCategory(Component.translatable("config.vivid_move.eyes"));
        eyes.addEntry(builder.entryBuilder().startTextDescription(
                Component.translatable("config.vivid_move.eyes.description")).build());
        eyes.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.eyes.enabled"), eyesEnabled)
            .setDefaultValue(false)
            .setTooltip(Component.translatable("config.vivid_move.eyes.editor.tooltip"))
            .setSaveConsumer(value -> nextEyesEnabled[0] = value)
            .build());
        eyes.addEntry(builder
            .entryBuilder()
            .startEnumSelector(Component.translatable("config.vivid_move.eyes.texture_read_mode"),
                EyeTextureReadMode.class, eyeTextureReadMode)
            .setDefaultValue(EyeTextureReadMode.AVERAGE)
            .setEnumNameProvider(value -> Component.translatable(
                "config.vivid_move.eyes.texture_read_mode." + value.name().toLowerCase(Locale.ROOT)))
            .setTooltip(Component.translatable("config.vivid_move.eyes.texture_read_mode.tooltip"))
            .setSaveConsumer(value -> eyeTextureReadMode = value)
            .build());
        // The region sliders fill the staged arrays in x, y, width, height order, the same order
        // EyeRegion's constructor takes in the runnable.
        addRegionEntries(builder, eyes, "sclera", nextSclera);
        addRegionEntries(builder, eyes, "pupil", nextPupil);
        // Percent mapping again: the default 72 stands for 0.72F, and the saved value is divided
        // by 100.
        eyes.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.eyes.horizontal"),
                Math.round(eyeHorizontal * 100), 0, 200)
            .setDefaultValue(72).setSaveConsumer(v -> eyeHorizontal = v / 100F).build());
        eyes.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.eyes.vertical"),
                Math.round(eyeVertical * 100), 0, 200)
            .setDefaultValue(55).setSaveConsumer(v -> eyeVertical = v / 100F).build());
        // The blink sliders allow a maximum below the minimum; load() enforces maximum at least
        // minimum when the settings are read back.
        eyes.addEntry(builder.entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.eyes.blink_min"), blinkMinTicks, 10, 300)
            .setDefaultValue(45).setSaveConsumer(v -> blinkMinTicks = v).build());
        eyes.addEntry(builder.entryBuilder()
            .startIntSlider(Component.translatable("config.vivid_move.eyes.blink_max"), blinkMaxTicks, 20, 600)
            .setDefaultValue(165).setSaveConsumer(v -> blinkMaxTicks = v).build());
        eyes.addEntry(builder.entryBuilder().startTextDescription(
                Component.translatable("config.vivid_move.eyes.pixel_editor_hint")).build());
        // Commits the staged values and relies on the entries' save consumers having filled the
        // arrays and lists first. It is set before the visual and blood categories are added,
        // which doesn't matter because the builder stores it for the whole screen.
        builder.setSavingRunnable(() -> {
            eyesEnabled = nextEyesEnabled[0];
            // clamped() is needed because the sliders allow combinations past the grid edge; x 6
            // with width 4, for example, becomes width 2.
            sclera = new EyeRegion(nextSclera[0], nextSclera[1], nextSclera[2], nextSclera[3])
                .clamped();
            pupil = new EyeRegion(nextPupil[0], nextPupil[1], nextPupil[2], nextPupil[3]).clamped();
            // The dropdown pick is appended after the edited list has been stored, so the item
            // joins that list; a repeat collapses in itemIds().
            if (!addFullBody[0].isBlank()) {
                nextFullBody.get().add(addFullBody[0]);
            }
            if (!addHeadHands[0].isBlank()) {
                nextHeadHands.get().add(addHeadHands[0]);
            }
            // Validation and normalization happen here, so an invalid cell never reaches the
            // stored sets.
            disableFullBodyItems = itemIds(nextFullBody.get());
            disableHeadAndHandsItems = itemIds(nextHeadHands.get());
            // Local settings are written first. The server combat change is sent afterwards, and
            // only if it differs.
            save();
            // Compared with the value captured at build time, so an untouched toggle, or one
            // switched back, sends nothing.
            if (nextServerCombat[0] != originalServerCombat) {
                RalteTixClientCore.updateServerCombat(nextServerCombat[0]);
            }
        });
        // Uses direct save consumers throughout, through the addEffect() pairs and the standalone
        // toggles and sliders.
        ConfigCategory visual = builder
            .getOrCreateCategory(Component.translatable("config.vivid_move.visual"));
        visual.addEntry(builder.entryBuilder().startTextDescription(
            Component.translatable("config.vivid_move.visual.description")).build());
        visual.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.visual.sword_trail"),
                swordTrail)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.tooltip"))
            .setSaveConsumer(v -> swordTrail = v).build());
        visual.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(
                Component.translatable("config.vivid_move.visual.sword_trail.first_person"),
                firstPersonWeaponTrail)
            .setDefaultValue(false)
            .setTooltip(Component.translatable(
                "config.vivid_move.visual.sword_trail.first_person.tooltip"))
            .setSaveConsumer(v -> firstPersonWeaponTrail = v).build());
        visual.addEntry(builder
            .entryBuilder()
            .startIntSlider(
                Component.translatable("config.vivid_move.visual.sword_trail.strength"),
                Math.round(swordTrailStrength * 100), 0, 200)
            .setDefaultValue(100)
            .setTooltip(Component.translatable(
                "config.vivid_move.visual.sword_trail.strength.tooltip"))
            .setSaveConsumer(v -> swordTrailStrength = v / 100F).build());
        visual.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(
                Component.translatable("config.vivid_move.visual.sword_trail.emissive"),
                swordTrailEmissive)
            .setDefaultValue(false)
            .setTooltip(Component.translatable(
                "config.vivid_move.visual.sword_trail.emissive.tooltip"))
            .setSaveConsumer(v -> swordTrailEmissive = v).build());
        visual.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(
                Component.translatable("config.vivid_move.visual.projectile_render_delay"),
                projectileRenderDelay)
            .setDefaultValue(true)
            .setTooltip(Component.translatable(
                "config.vivid_move.visual.projectile_render_delay.tooltip"))
            .setSaveConsumer(v -> projectileRenderDelay = v).build());
        visual.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(
                Component.translatable("config.vivid_move.visual.directional_death_tilt"),
                directionalDeathTilt)
            .setDefaultValue(true)
            .setTooltip(Component.translatable(
                "config.vivid_move.visual.directional_death_tilt.tooltip"))
            .setSaveConsumer(v -> directionalDeathTilt = v).build());
        // Each addEffect call adds a toggle and a 0 to 200 percent strength slider under keys
        // derived from the name. "mining", for example, gives "config.vivid_move.visual.mining"
        // and "config.vivid_move.visual.mining.strength".
        addEffect(builder, visual, "mining", miningFeedback, miningFeedbackStrength,
            v -> miningFeedback = v, v -> miningFeedbackStrength = v);
        addEffect(builder, visual, "placement", vehiclePlacement, vehiclePlacementStrength,
            v -> vehiclePlacement = v, v -> vehiclePlacementStrength = v);
        addEffect(builder, visual, "stretch", motionStretch, motionStretchStrength,
            v -> motionStretch = v, v -> motionStretchStrength = v);
        addEffect(builder, visual, "boat_tilt", boatTilt, boatTiltStrength, v -> boatTilt = v,
            v -> boatTiltStrength = v);
        addEffect(builder, visual, "minecart_effects", minecartEffects, minecartEffectsStrength,
            v -> minecartEffects = v, v -> minecartEffectsStrength = v);
        addEffect(builder, visual, "teleport_effects", teleportEffects, teleportEffectsStrength,
            v -> teleportEffects = v, v -> teleportEffectsStrength = v);
        visual.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(
                Component.translatable("config.vivid_move.visual.riding_teleport_effects"),
                ridingTeleportEffects)
            .setDefaultValue(true)
            .setTooltip(Component.translatable(
                "config.vivid_move.visual.riding_teleport_effects.tooltip"))
            .setSaveConsumer(v -> ridingTeleportEffects = v).build());
        visual.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(
                Component.translatable("config.vivid_move.visual.mob_teleport_effects"),
                mobTeleportEffects)
            .setDefaultValue(true)
            .setTooltip(Component.translatable(
                "config.vivid_move.visual.mob_teleport_effects.tooltip"))
            .setSaveConsumer(v -> mobTeleportEffects = v).build());
        // 0 to 400 percent maps onto the 0 to 4 clamp in load(); the default 50 stands for 0.5F.
        visual.addEntry(builder
            .entryBuilder()
            .startIntSlider(
                Component.translatable(
                    "config.vivid_move.visual.player_teleport_minimum_distance"),
                Math.round(playerTeleportMinimumDistance * 100), 0, 400)
            .setDefaultValue(50)
            .setTooltip(Component.translatable(
                "config.vivid_move.visual.player_teleport_minimum_distance.tooltip"))
            .setSaveConsumer(v -> playerTeleportMinimumDistance = v / 100F).build());
        addEffect(builder, visual, "hit", hitFeedback, hitFeedbackStrength, v -> hitFeedback = v,
            v -> hitFeedbackStrength = v);
        visual.addEntry(builder
            .entryBuilder()
            .startIntSlider(
                Component.translatable("config.vivid_move.visual.knockback.strength"),
                Math.round(knockbackFeedbackStrength * 100), 0, 200)
            .setDefaultValue(100)
            .setTooltip(Component.translatable("config.vivid_move.visual.knockback.strength.tooltip"))
            .setSaveConsumer(v -> knockbackFeedbackStrength = v / 100F).build());
        visual.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.visual.hit_camera_tilt"),
                hitCameraTilt)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("config.vivid_move.visual.hit_camera_tilt.tooltip"))
            .setSaveConsumer(v -> hitCameraTilt = v).build());
        // The range 0 to 300 matches the 0 to 3 clamp in load(); the default 150 stands for 1.5F.
        visual.addEntry(builder.entryBuilder().startIntSlider(
                Component.translatable("config.vivid_move.visual.hit_camera_tilt.strength"),
                Math.round(hitCameraTiltStrength * 100), 0, 300).setDefaultValue(150)
            .setSaveConsumer(v -> hitCameraTiltStrength = v / 100F).build());
        addEffect(builder, visual, "impact_wave", impactWave, impactWaveStrength,
            v -> impactWave = v, v -> impactWaveStrength = v);
        addEffect(builder, visual, "elytra_fov", elytraSpeedFov, elytraSpeedFovStrength,
            v -> elytraSpeedFov = v, v -> elytraSpeedFovStrength = v);
        visual.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable("config.vivid_move.visual.fishing_line"),
                fishingLineToRod)
            .setDefaultValue(false)
            .setTooltip(Component.translatable("config.vivid_move.visual.fishing_line.tooltip"))
            .setSaveConsumer(v -> fishingLineToRod = v).build());
        // The blood category uses addBloodEffect(), which builds the same toggle and percent
        // slider pairs as addEffect() under the blood key prefix.
        ConfigCategory blood = builder.getOrCreateCategory(Component.translatable("config.vivid_move.blood"));
        blood.addEntry(builder.entryBuilder().startTextDescription(Component.translatable("config.vivid_move.blood.description")).build());
        // Master switch. The kind toggles below stay editable while it is off, but their getters
        // report false.
        blood.addEntry(builder.entryBuilder().startBooleanToggle(Component.translatable("config.vivid_move.blood.master"), bloodVisuals)
            .setDefaultValue(false).setTooltip(Component.translatable("config.vivid_move.blood.master.tooltip"))
            .setSaveConsumer(v -> bloodVisuals = v).build());
        addBloodEffect(builder, blood, "body", bodyBlood, bodyBloodStrength, v -> bodyBlood = v, v -> bodyBloodStrength = v);
        addBloodEffect(builder, blood, "armor", armorBlood, armorBloodStrength, v -> armorBlood = v, v -> armorBloodStrength = v);
        addBloodEffect(builder, blood, "entity", entityBlood, entityBloodStrength, v -> entityBlood = v, v -> entityBloodStrength = v);
        addBloodEffect(builder, blood, "item", itemBlood, itemBloodStrength, v -> itemBlood = v, v -> itemBloodStrength = v);
        addBloodEffect(builder, blood, "armor_breaking", armorBreaking, armorBreakingStrength,
            v -> armorBreaking = v, v -> armorBreakingStrength = v);
        return builder.build();
    }

    /**
     * Adds a toggle defaulting to on and a 0 to 200 percent slider defaulting to 100. Every effect
     * shares the strength tooltip key, while the labels and the toggle tooltip come from the name.
     * The float passed in is only the start value; the consumers write the result, after the
     * slider value has been divided by 100.
     */
    private static void addEffect(ConfigBuilder builder, ConfigCategory category, String name,
        boolean enabled, float strength, Consumer<Boolean> enabledSave,
        Consumer<Float> strengthSave) {
        String key = "config.vivid_move.visual." + name;
        category.addEntry(builder
            .entryBuilder()
            .startBooleanToggle(Component.translatable(key), enabled)
            .setDefaultValue(true)
            .setTooltip(Component.translatable(key + ".tooltip"))
            .setSaveConsumer(enabledSave)
            .build());
        category.addEntry(builder
            .entryBuilder()
            .startIntSlider(Component.translatable(key + ".strength"), Math.round(strength * 100),
                0, 200)
            .setDefaultValue(100)
            .setTooltip(Component.translatable("config.vivid_move.visual.strength.tooltip"))
            .setSaveConsumer(v -> strengthSave.accept(v / 100F))
            .build());
    }

    /**
     * Same pair as addEffect() under the blood key prefix; "armor_breaking", for example, labels
     * its slider "config.vivid_move.blood.armor_breaking.strength".
     */
    private static void addBloodEffect(ConfigBuilder builder, ConfigCategory category, String name,
                                       boolean enabled, float strength, Consumer<Boolean> enabledSave,
                                       Consumer<Float> strengthSave) {
        String key = "config.vivid_move.blood." + name;
        category.addEntry(builder.entryBuilder().startBooleanToggle(Component.translatable(key), enabled)
            .setDefaultValue(true).setTooltip(Component.translatable(key + ".tooltip"))
            .setSaveConsumer(enabledSave).build());
        category.addEntry(builder.entryBuilder().startIntSlider(Component.translatable(key + ".strength"),
                Math.round(strength * 100), 0, 200).setDefaultValue(100)
            .setTooltip(Component.translatable("config.vivid_move.blood.strength.tooltip"))
            .setSaveConsumer(v -> strengthSave.accept(v / 100F)).build());
    }

    /**
     * Adds four sliders that write into values[0] to values[3]. x and y run 0 to 7 and width and
     * height 1 to 8, so a combination can extend past the grid until clamped() trims it. Defaults
     * follow the name: "sclera" gets 1, 3, 6, 2 and any other name gets 2, 3, 4, 2, matching the
     * pupil default.
     */
    private static void addRegionEntries(ConfigBuilder builder, ConfigCategory category, String name,
            int[] values) {
        String key = "config.vivid_move.eyes." + name + ".";
        category.addEntry(builder.entryBuilder().startIntSlider(Component.translatable(key + "x"), values[0], 0, 7)
                .setDefaultValue(name.equals("sclera") ? 1 : 2).setSaveConsumer(v -> values[0] = v).build());
        category.addEntry(builder.entryBuilder().startIntSlider(Component.translatable(key + "y"), values[1], 0, 7)
                .setDefaultValue(3).setSaveConsumer(v -> values[1] = v).build());
        category.addEntry(builder.entryBuilder().startIntSlider(Component.translatable(key + "width"), values[2], 1, 8)
                .setDefaultValue(name.equals("sclera") ? 6 : 4).setSaveConsumer(v -> values[2] = v).build());
        category.addEntry(builder.entryBuilder().startIntSlider(Component.translatable(key + "height"), values[3], 1, 8)
                .setDefaultValue(2).setSaveConsumer(v -> values[3] = v).build());
    }

    /**
     * Builds a complete Data from every static field, so each write replaces the whole stored
     * content with the current in-memory state. It returns true whenever it completes.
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
        // Converted to ArrayList because Data stores lists and the in-memory sets are immutable.
        data.disableFullBodyItems = new ArrayList<>(disableFullBodyItems);
        data.disableHeadAndHandsItems = new ArrayList<>(disableHeadAndHandsItems);
        // Goes through holder() so that a save() before any load() still registers the config
        // first.
        ConfigHolder<Data> holder = holder();
        holder.setConfig(data);
        holder.save();
        // Incremented after the file write. The counter isn't persisted, so it starts again at
        // zero on each run.
        settingsRevision++;
        return true;
    }

    /**
     * Called only from the synchronized load() and save(), so registration happens once under the
     * class lock, and every later call reuses the cached holder.
     */
    private static ConfigHolder<Data> holder() {
        if (configHolder == null) {
            configHolder = AutoConfig.register(Data.class, GsonConfigSerializer::new);
        }
        return configHolder;
    }

    private static synchronized void registerShutdownHook() {
        if (shutdownHookRegistered) {
            return;
        }
        shutdownHookRegistered = true;
        // The hook thread calls save(), which writes the current field values once more at JVM
        // exit and takes the class lock like any other save().
        Runtime.getRuntime().addShutdownHook(new Thread(RalteTixClientConfig::save, "Vivid Move client config save"));
    }

    /**
     * A rectangle of cells on an 8 by 8 grid: x and y are the top-left corner, and width and
     * height are its extent.
     */
    public record EyeRegion(int x, int y, int width, int height) {
        public EyeRegion clamped() {
            // Clamps the corner into 0..7 first, then limits the size so the rectangle ends at
            // cell 8 and is at least 1 wide and tall. (7, 7, 8, 8) becomes (7, 7, 1, 1), and (-2,
            // 3, 10, 0) becomes (0, 3, 8, 1).
            int cx = Math.max(0, Math.min(7, x)), cy = Math.max(0, Math.min(7, y));
            return new EyeRegion(cx, cy, Math.max(1, Math.min(8 - cx, width)),
                    Math.max(1, Math.min(8 - cy, height)));
        }
    }

    /**
     * Gson stores enums by constant name, so renaming or removing a constant makes old saved
     * values read back as null, which load() treats as absent.
     */
    public enum RunStyle {
        STYLE_1,
        STYLE_2
    }

    /**
     * Same storage rule as RunStyle. AVERAGE is the default in Data, in the static field and on
     * the screen.
     */
    public enum EyeTextureReadMode {
        AVERAGE,
        CENTER,
        DOMINANT
    }

    @Config(name = "vivid_move-client")
    public static final class Data implements ConfigData {
        public Boolean ikEnabled = true, cameraSmooth = true, ledgeFootPlacement = true;
        public Boolean animateOtherPlayers = true;
        public Boolean itemAnimationScaling = true;
        public Boolean enableSimpleAttackAnimation = false;
        public Boolean elytraLandingAnimation = true;
        public Boolean eyesEnabled = false;
        public Boolean eyeEditorOpened = false;
        public EyeTextureReadMode eyeTextureReadMode = EyeTextureReadMode.AVERAGE;
        /**
         * load() clamps these regions because the file can hold any integers.
         */
        public EyeRegion sclera = new EyeRegion(1, 3, 6, 2), pupil = new EyeRegion(2, 3, 4, 2);
        public Float eyeHorizontal = 0.72F, eyeVertical = 0.55F;
        public Integer blinkMinTicks = 45, blinkMaxTicks = 165;
        public Boolean miningFeedback = true, vehiclePlacement = true, motionStretch = true, boatTilt = true,
                minecartEffects = true, teleportEffects = true, ridingTeleportEffects = true,
                mobTeleportEffects = true,
                hitFeedback = true, hitCameraTilt = true, impactWave = true, elytraSpeedFov = true,
                fishingLineToRod = false, projectileRenderDelay = true, directionalDeathTilt = true,
                crouchTransition = true,
                runInertia = true, walkInertia = true, runJumpOptimization = true;
        public Integer idleMinimumSeconds = 15, idleMaximumSeconds = 35;
        public Integer crouchTransitionTicks = 5;
        public Integer animationFadeInExtraTicks = 1;
        public Integer animationFadeOutExtraTicks = 1;
        public Float runInertiaStrength = 0.40F;
        public Float walkInertiaStrength = 0.45F;
        public Integer runJumpWindowTicks = 18;
        public Float runJumpPlaybackSpeed = 0.18F;
        public RunStyle runStyle = RunStyle.STYLE_1;
        public Float miningFeedbackStrength = 1F, vehiclePlacementStrength = 1F, motionStretchStrength = 1F,
                boatTiltStrength = 1F, teleportEffectsStrength = 1F, minecartEffectsStrength = 1F,
                playerTeleportMinimumDistance = 0.5F, hitFeedbackStrength = 1F, knockbackFeedbackStrength = 1F,
                hitCameraTiltStrength = 1.5F,
                impactWaveStrength = 1F, elytraSpeedFovStrength = 1F;
        public Boolean swordTrail = true, firstPersonWeaponTrail = false;
        public Float swordTrailStrength = 1F;
        public Boolean swordTrailEmissive = false;
        public Boolean bloodVisuals = false, bodyBlood = true, armorBlood = true, entityBlood = true, itemBlood = true, armorBreaking = true;
        public Float bodyBloodStrength = 1F, armorBloodStrength = 1F, entityBloodStrength = 1F,
                itemBloodStrength = 1F, armorBreakingStrength = 1F;
        /**
         * Stored as plain strings; itemIds() validates and normalizes them on load.
         */
        public List<String> disableFullBodyItems = new ArrayList<>();
        public List<String> disableHeadAndHandsItems = new ArrayList<>();
    }

    /**
     * These overloads unbox a stored value and substitute the fallback for null. They do no
     * clamping.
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
     * Used for the blood strengths. Null and non-finite values become 1F, and finite ones are
     * clamped into 0 to 2, so 2.5F gives 2F.
     */
    private static float strength(Float value) {
        float strength = value(value, 1F);
        return Float.isFinite(strength) ? Math.max(0F, Math.min(2F, strength)) : 1F;
    }

    /**
     * Turns stored or edited strings into the in-memory id set. A null list gives an empty set,
     * null or invalid entries are skipped, and each kept id is rewritten in full namespace:path
     * form.
     */
    private static Set<String> itemIds(List<String> values) {
        if (values == null) {
            return Set.of();
        }
        LinkedHashSet<String> valid = new LinkedHashSet<>();
        for (String value : values) {
            if (value != null && invalidItemId(value).isEmpty()) {
                // tryParse is not null here because invalidItemId() has just accepted the same
                // string. The toString form makes "stone" and "minecraft:stone" one entry.
                valid.add(Identifier.tryParse(value).toString());
            }
        }
        // Set.copyOf returns an immutable set with unspecified iteration order, so the list
        // written by save() may not keep the user's order.
        return Set.copyOf(valid);
    }

    /**
     * Returns an error component for text that doesn't parse as an identifier or names no
     * registered item, and empty otherwise. Both the list cell validation and itemIds() use it.
     */
    private static Optional<Component> invalidItemId(String value) {
        Identifier id = Identifier.tryParse(value);
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? Optional.empty()
            : Optional.of(Component.translatable("config.vivid_move.animation.invalid_item"));
    }

    /**
     * Null and empty stacks never match; for any other stack, the set is checked for the item's
     * registry key string.
     */
    private static boolean matchesConfiguredItem(Set<String> ids, ItemStack stack) {
        return stack != null && !stack.isEmpty()
            && ids.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }
}
