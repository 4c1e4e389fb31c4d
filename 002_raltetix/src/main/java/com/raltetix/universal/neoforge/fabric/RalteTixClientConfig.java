/*
 * Keeps the client's animation, eye, visual-effect and blood settings in static fields, stores
 * them in an AutoConfig JSON file, and builds a Cloth Config screen for editing them. load() reads
 * a Data object from the holder, replaces nulls with fallbacks, clamps many ranges and then calls
 * save(). save() copies the settings fields into a fresh Data, writes it and increments
 * settingsRevision. Most screen entries write straight into the static fields. The eye toggle, eye
 * regions, item lists and server-combat switch are staged in local holders and applied by the
 * saving runnable just before it calls save(). Other code reads the values through the static
 * getters.
 */
package com.raltetix.universal.neoforge.fabric;

import java.util.ArrayList;
import java.util.Collections;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Client-local animation and effect settings persisted through AutoConfig. */
public final class RalteTixClientConfig {
	/**
	 * These settings start at the same defaults as the matching Data fields; load() overwrites
	 * them from the file and the screen's save consumers overwrite them from the UI, so they stay
	 * in effect until the next load or edit.
	 */
	private static boolean ikEnabled = true;
	private static boolean cameraSmooth = true;
	private static boolean palHeadCompatibility = false;
	private static boolean ledgeFootPlacement = true;
	private static boolean animateOtherPlayers = true;
	private static boolean itemAnimationScaling = true;
	private static boolean enableSimpleAttackAnimation = false;
	private static boolean criticalFreeze = false;
	/**
	 * load() and the screen's slider both keep this within 1 to 20.
	 */
	private static int criticalFreezeTicks = 2;
	private static boolean elytraLandingAnimation = true;
	/**
	 * load() keeps this within 0 to 3, and the screen edits it as a 0 to 300 percent slider.
	 */
	private static float landingSpringStrength = 1.7F;

	private static boolean eyesEnabled = false;
	private static boolean eyeEditorOpened = false;
	/**
	 * load() keeps the current value when the stored enum is null, so this default survives a
	 * missing or null entry.
	 */
	private static EyeTextureReadMode eyeTextureReadMode = EyeTextureReadMode.AVERAGE;
	private static boolean eyePupilOnlyBrightness = true;
	private static EyeBrightnessMode eyeBrightnessMode = EyeBrightnessMode.OFF;
	/**
	 * Regions are cells on an 8 by 8 grid; every assignment from the file, setEyes or the screen
	 * passes through EyeRegion.clamped(), which keeps them inside that grid.
	 */
	private static EyeRegion sclera = new EyeRegion(1, 3, 6, 2);
	private static EyeRegion pupil = new EyeRegion(2, 3, 4, 2);
	private static float eyeHorizontal = 0.72F;
	private static float eyeVertical = 0.55F;
	/**
	 * After load(), blinkMaxTicks is never below blinkMinTicks, because the maximum is raised to
	 * the minimum when it is smaller.
	 */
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
	private static boolean swordTrailTransitionDisable = false;
	private static boolean swordTrail = true;
	private static boolean firstPersonWeaponTrail = false;
	private static float swordTrailStrength = 1.0F;
	private static boolean swordTrailEmissive = false;
	private static TrailSpace swordTrailSpace = TrailSpace.WORLD;
	private static boolean elytraSpeedFov = true;
	private static boolean fishingLineToRod = false;
	private static boolean projectileRenderDelay = true;
	private static boolean directionalDeathTilt = true;
	/**
	 * As with blinking, load() raises idleMaximumSeconds to idleMinimumSeconds when the stored
	 * maximum is smaller.
	 */
	private static int idleMinimumSeconds = 15;
	private static int idleMaximumSeconds = 35;
	private static boolean crouchTransition = true;
	private static int crouchTransitionTicks = 5;
	private static int animationFadeInExtraTicks = 1;
	private static int animationFadeOutExtraTicks = 1;
	private static boolean runInertia = true;
	private static float runInertiaStrength = 0.60F;
	private static boolean runningTilt = true;
	private static float runningTiltMaxDegrees = 10.0F;
	private static boolean walkInertia = true;
	private static float walkInertiaStrength = 0.45F;
	private static boolean runJumpOptimization = true;
	private static int runJumpWindowTicks = 12;
	private static float runJumpPlaybackSpeed = 0.25F;
	private static float runJumpLegSpreadDegrees = 10.0F;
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
	private static boolean bloodVisuals = false;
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
	 * Unmodifiable sets of registry id strings such as "namespace:path", filtered by itemIds() to
	 * ids present in the item registry; disablesFullBody and disablesHeadAndHands look stacks up
	 * here by registry key.
	 */
	private static Set<String> disableFullBodyItems = Set.of();
	private static Set<String> disableHeadAndHandsItems = Set.of();
	/**
	 * Incremented at the end of every save(), so a reader can cache derived state and rebuild it
	 * when the number it last saw differs.
	 */
	private static long settingsRevision;
	/**
	 * Created lazily by holder(); load() checks it for null before calling holder() to tell a
	 * first load from a reload.
	 */
	private static ConfigHolder<Data> configHolder;
	/**
	 * Keeps load() from adding another JVM shutdown hook each time it runs.
	 */
	private static boolean shutdownHookRegistered;

	/**
	 * The constructor is private because the class exposes only static state and methods.
	 */
	private RalteTixClientConfig() {
	}

	/**
	 * Synchronized with save() so a reload cannot interleave with a write of the same fields. It
	 * ends in save(), so the file is rewritten with the normalized values even when nothing
	 * changed.
	 */
	public static synchronized void load() {
		registerShutdownHook();
		// This has to be read before holder() runs, because holder() fills configHolder on the
		// first call.
		boolean alreadyRegistered = configHolder != null;
		ConfigHolder<Data> holder = holder();
		// AutoConfig.register reads the file while registering, so an explicit holder.load() is
		// needed only when the holder already existed and the file may have changed since.
		if (alreadyRegistered) {
			holder.load();
		}
		// When getConfig() yields null, every field keeps its in-memory value, and save() below
		// still writes those values out.
		Data data = holder.getConfig();
		if (data != null) {
			// Some fields fall back to a literal default on null and so reset, for example
			// ikEnabled becomes true; others, such as animateOtherPlayers, fall back to their
			// current value and so keep whatever was set before the reload.
			ikEnabled = value(data.ikEnabled, true);
			cameraSmooth = value(data.cameraSmooth, true);
			palHeadCompatibility = value(data.palHeadCompatibility, false);
			ledgeFootPlacement = value(data.ledgeFootPlacement, true);
			animateOtherPlayers = value(data.animateOtherPlayers, animateOtherPlayers);
			itemAnimationScaling = value(data.itemAnimationScaling, itemAnimationScaling);
			enableSimpleAttackAnimation = value(data.enableSimpleAttackAnimation, false);
			criticalFreeze = value(data.criticalFreeze, false);
			// Clamped to 1..20, so a stored 0 becomes 1 and a stored 50 becomes 20, whatever the
			// file holds.
			criticalFreezeTicks = Math.max(1, Math.min(20, value(data.criticalFreezeTicks, 2)));
			elytraLandingAnimation = value(data.elytraLandingAnimation, true);
			landingSpringStrength = Math.max(0.0F, Math.min(3.0F,
					value(data.landingSpringStrength, 1.7F)));
			eyesEnabled = value(data.eyesEnabled, false);
			eyeEditorOpened = value(data.eyeEditorOpened, eyeEditorOpened);
			// A null enum leaves the current read mode in place instead of resetting it to
			// AVERAGE.
			if (data.eyeTextureReadMode != null) {
				eyeTextureReadMode = data.eyeTextureReadMode;
			}
			eyePupilOnlyBrightness = value(data.eyePupilOnlyBrightness, true);
			// Unlike the read mode, a null brightness mode resets to OFF.
			eyeBrightnessMode = data.eyeBrightnessMode == null
					? EyeBrightnessMode.OFF
					: data.eyeBrightnessMode;
			// Clamping on load means a hand-edited file cannot push a region outside the 8 by 8
			// grid.
			if (data.sclera != null) {
				sclera = data.sclera.clamped();
			}
			if (data.pupil != null) {
				pupil = data.pupil.clamped();
			}
			eyeHorizontal = value(data.eyeHorizontal, eyeHorizontal);
			eyeVertical = value(data.eyeVertical, eyeVertical);
			blinkMinTicks = value(data.blinkMinTicks, blinkMinTicks);
			// blinkMinTicks is assigned first so this comparison uses the new minimum: with a
			// stored minimum of 100 and maximum of 60, the maximum becomes 100.
			blinkMaxTicks = Math.max(blinkMinTicks, value(data.blinkMaxTicks, blinkMaxTicks));
			miningFeedback = value(data.miningFeedback, miningFeedback);
			vehiclePlacement = value(data.vehiclePlacement, vehiclePlacement);
			motionStretch = value(data.motionStretch, motionStretch);
			boatTilt = value(data.boatTilt, boatTilt);
			minecartEffects = value(data.minecartEffects, minecartEffects);
			teleportEffects = value(data.teleportEffects, teleportEffects);
			ridingTeleportEffects = value(data.ridingTeleportEffects,
					ridingTeleportEffects);
			mobTeleportEffects = value(data.mobTeleportEffects, mobTeleportEffects);
			hitFeedback = value(data.hitFeedback, hitFeedback);
			hitCameraTilt = value(data.hitCameraTilt, hitCameraTilt);
			impactWave = value(data.impactWave, impactWave);
			swordTrailTransitionDisable = value(data.swordTrailTransitionDisable, false);
			swordTrail = value(data.swordTrail, swordTrail);
			firstPersonWeaponTrail = value(data.firstPersonWeaponTrail, false);
			// Math.max and Math.min return NaN when given NaN, so a non-finite value is replaced
			// by 1.0 before any clamping; finite values are kept within 0 to 2.
			float trailStrength = value(data.swordTrailStrength, 1.0F);
			swordTrailStrength = Float.isFinite(trailStrength)
					? Math.max(0.0F, Math.min(2.0F, trailStrength))
					: 1.0F;
			swordTrailEmissive = value(data.swordTrailEmissive, false);
			// A null trail space keeps the current value rather than resetting to WORLD.
			if (data.swordTrailSpace != null) {
				swordTrailSpace = data.swordTrailSpace;
			}
			elytraSpeedFov = value(data.elytraSpeedFov, elytraSpeedFov);
			fishingLineToRod = value(data.fishingLineToRod, fishingLineToRod);
			projectileRenderDelay = value(data.projectileRenderDelay,
					projectileRenderDelay);
			directionalDeathTilt = value(data.directionalDeathTilt,
					directionalDeathTilt);
			idleMinimumSeconds = value(data.idleMinimumSeconds, idleMinimumSeconds);
			// Raised to the minimum like the blink range, so a stored minimum of 40 with a maximum
			// of 20 loads as 40 and 40.
			idleMaximumSeconds = Math.max(idleMinimumSeconds,
					value(data.idleMaximumSeconds, idleMaximumSeconds));
			crouchTransition = value(data.crouchTransition, crouchTransition);
			// Clamped to 1..12, the same range the screen slider offers.
			crouchTransitionTicks = Math.max(1, Math.min(12,
					value(data.crouchTransitionTicks, crouchTransitionTicks)));
			// The two extra fade tick counts are clamped to 0..10 and fall back to 1 on null,
			// resetting instead of keeping the current value.
			animationFadeInExtraTicks = Math.max(0, Math.min(10,
					value(data.animationFadeInExtraTicks, 1)));
			animationFadeOutExtraTicks = Math.max(0, Math.min(10,
					value(data.animationFadeOutExtraTicks, 1)));
			runInertia = value(data.runInertia, runInertia);
			// The inertia strengths are clamped to 0..2, matching the 0 to 200 percent sliders.
			runInertiaStrength = Math.max(0.0F, Math.min(2.0F,
					value(data.runInertiaStrength, runInertiaStrength)));
			runningTilt = value(data.runningTilt, runningTilt);
			// Clamped to 0..30 degrees, matching the slider range.
			runningTiltMaxDegrees = Math.max(0.0F, Math.min(30.0F,
					value(data.runningTiltMaxDegrees, runningTiltMaxDegrees)));
			walkInertia = value(data.walkInertia, walkInertia);
			walkInertiaStrength = Math.max(0.0F, Math.min(2.0F,
					value(data.walkInertiaStrength, walkInertiaStrength)));
			// Clamped to 0..90 degrees; the slider works in whole degrees over that range.
			runJumpLegSpreadDegrees = Math.max(0.0F, Math.min(90.0F,
					value(data.runJumpLegSpreadDegrees, runJumpLegSpreadDegrees)));
			runJumpOptimization = value(data.runJumpOptimization,
					runJumpOptimization);
			// Clamped to 2..60 ticks, the slider's range.
			runJumpWindowTicks = Math.max(2, Math.min(60,
					value(data.runJumpWindowTicks, runJumpWindowTicks)));
			// Clamped to 0.01..0.60, which the screen shows as a 1 to 60 percent slider.
			runJumpPlaybackSpeed = Math.max(0.01F, Math.min(0.60F,
					value(data.runJumpPlaybackSpeed, runJumpPlaybackSpeed)));
			// A null run style keeps the current value.
			if (data.runStyle != null) {
				runStyle = data.runStyle;
			}
			// These effect strengths only replace null with the current value; no range is applied
			// to them here.
			miningFeedbackStrength = value(data.miningFeedbackStrength,
					miningFeedbackStrength);
			vehiclePlacementStrength = value(data.vehiclePlacementStrength,
					vehiclePlacementStrength);
			motionStretchStrength = value(data.motionStretchStrength,
					motionStretchStrength);
			boatTiltStrength = value(data.boatTiltStrength, boatTiltStrength);
			minecartEffectsStrength = value(data.minecartEffectsStrength,
					minecartEffectsStrength);
			teleportEffectsStrength = value(data.teleportEffectsStrength,
					teleportEffectsStrength);
			// Clamped to 0..4, which the screen shows as a 0 to 400 slider in hundredths.
			playerTeleportMinimumDistance = Math.max(0.0F, Math.min(4.0F,
					value(data.playerTeleportMinimumDistance,
							playerTeleportMinimumDistance)));
			hitFeedbackStrength = value(data.hitFeedbackStrength,
					hitFeedbackStrength);
			knockbackFeedbackStrength = value(data.knockbackFeedbackStrength,
					knockbackFeedbackStrength);
			// Clamped to 0..3, the range of its 0 to 300 percent slider.
			hitCameraTiltStrength = Math.max(0.0F, Math.min(3.0F,
					value(data.hitCameraTiltStrength, hitCameraTiltStrength)));
			impactWaveStrength = value(data.impactWaveStrength, impactWaveStrength);
			// Clamped to 0..2 like the other percent sliders that top out at 200.
			elytraSpeedFovStrength = Math.max(0.0F, Math.min(2.0F,
					value(data.elytraSpeedFovStrength, elytraSpeedFovStrength)));
			// The blood flags fall back to literals, so a null resets them: the master switch to
			// false and the individual effects to true.
			bloodVisuals = value(data.bloodVisuals, false);
			bodyBlood = value(data.bodyBlood, true);
			armorBlood = value(data.armorBlood, true);
			entityBlood = value(data.entityBlood, true);
			itemBlood = value(data.itemBlood, true);
			armorBreaking = value(data.armorBreaking, true);
			// strength() maps null and non-finite values to 1.0 and clamps the rest to 0..2.
			bodyBloodStrength = strength(data.bodyBloodStrength);
			armorBloodStrength = strength(data.armorBloodStrength);
			entityBloodStrength = strength(data.entityBloodStrength);
			itemBloodStrength = strength(data.itemBloodStrength);
			armorBreakingStrength = strength(data.armorBreakingStrength);
			// itemIds() drops null entries, ids that do not parse and ids missing from the item
			// registry, and removes duplicates while keeping order.
			disableFullBodyItems = itemIds(data.disableFullBodyItems);
			disableHeadAndHandsItems = itemIds(data.disableHeadAndHandsItems);
		}
		// Writes back the normalized values, so clamped or defaulted numbers replace the raw ones
		// in the file.
		save();
	}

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

	public static boolean criticalFreeze() {
		return criticalFreeze;
	}

	/**
	 * Within 1..20 after load().
	 */
	public static int criticalFreezeTicks() {
		return criticalFreezeTicks;
	}

	public static boolean elytraLandingAnimation() {
		return elytraLandingAnimation;
	}

	/**
	 * Within 0..3 after load().
	 */
	public static float landingSpringStrength() {
		return landingSpringStrength;
	}

	public static boolean eyesEnabled() {
		return eyesEnabled;
	}

	/**
	 * Inverts the stored flag: true until markEyeEditorOpened() has been called and saved.
	 */
	public static boolean shouldOpenEyeEditor() {
		return !eyeEditorOpened;
	}

	public static EyeTextureReadMode eyeTextureReadMode() {
		return eyeTextureReadMode;
	}

	public static boolean eyePupilOnlyBrightness() {
		return eyePupilOnlyBrightness;
	}

	public static EyeBrightnessMode eyeBrightnessMode() {
		return eyeBrightnessMode;
	}

	/**
	 * The returned regions have been clamped into the 8 by 8 grid.
	 */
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

	/**
	 * Not below blinkMinTicks after load(); edits from the screen are not reordered until the next
	 * load.
	 */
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

	/**
	 * Within 0..4 after load().
	 */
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

	public static boolean swordTrailTransitionDisable() {
		return swordTrailTransitionDisable;
	}

	public static boolean swordTrail() {
		return swordTrail;
	}

	public static boolean firstPersonWeaponTrail() {
		return firstPersonWeaponTrail;
	}

	/**
	 * Within 0..2 after load(); a non-finite stored value loads as 1.0.
	 */
	public static float swordTrailStrength() {
		return swordTrailStrength;
	}

	public static boolean swordTrailEmissive() {
		return swordTrailEmissive;
	}

	public static TrailSpace swordTrailSpace() {
		return swordTrailSpace;
	}

	public static boolean palHeadCompatibility() {
		return palHeadCompatibility;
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

	/**
	 * Not below idleMinimumSeconds after load().
	 */
	public static int idleMaximumSeconds() {
		return idleMaximumSeconds;
	}

	public static boolean crouchTransition() {
		return crouchTransition;
	}

	/**
	 * Within 1..12 after load().
	 */
	public static int crouchTransitionTicks() {
		return crouchTransitionTicks;
	}

	/**
	 * Each fade count is within 0..10 after load().
	 */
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

	public static boolean runningTilt() {
		return runningTilt;
	}

	/**
	 * Within 0..30 degrees after load().
	 */
	public static float runningTiltMaxDegrees() {
		return runningTiltMaxDegrees;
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

	/**
	 * Within 2..60 after load().
	 */
	public static int runJumpWindowTicks() {
		return runJumpWindowTicks;
	}

	/**
	 * Within 0.01..0.60 after load().
	 */
	public static float runJumpPlaybackSpeed() {
		return runJumpPlaybackSpeed;
	}

	/**
	 * Within 0..90 degrees after load().
	 */
	public static float runJumpLegSpreadDegrees() {
		return runJumpLegSpreadDegrees;
	}

	public static RunStyle runStyle() {
		return runStyle;
	}

	/** Master switch for all optional blood-presentation effects. */
	public static boolean bloodVisuals() {
		return bloodVisuals;
	}

	/**
	 * Each blood flag getter is gated by the master switch, so it returns false while bloodVisuals
	 * is off, whatever its own setting.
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

	/**
	 * The strength getters are not gated by the master switch; callers are expected to check the
	 * matching flag first.
	 */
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
	 * Combines the master switch, the five raw flags and the five strengths into one hash. Callers
	 * can compare it with a stored value to notice a change in the blood settings; distinct
	 * settings can still collide on the same hash.
	 */
	public static int bloodVisualSignature() {
		return Objects.hash(bloodVisuals, bodyBlood, armorBlood, entityBlood, itemBlood,
				armorBreaking, bodyBloodStrength, armorBloodStrength,
				entityBloodStrength, itemBloodStrength, armorBreakingStrength);
	}

	/**
	 * Grows by one on every save(), including the one at the end of load().
	 */
	public static long settingsRevision() {
		return settingsRevision;
	}

	/**
	 * Both checks return false for a null or empty stack and otherwise look up the item's registry
	 * key as a string in the matching set.
	 */
	public static boolean disablesFullBody(ItemStack stack) {
		return matchesConfiguredItem(disableFullBodyItems, stack);
	}

	public static boolean disablesHeadAndHands(ItemStack stack) {
		return matchesConfiguredItem(disableHeadAndHandsItems, stack);
	}

	/**
	 * Both regions must be non-null because clamped() is called on them. The flag and regions are
	 * saved immediately instead of waiting for the screen.
	 */
	public static void setEyes(boolean enabled, EyeRegion whiteRegion,
			EyeRegion pupilRegion) {
		eyesEnabled = enabled;
		sclera = whiteRegion.clamped();
		pupil = pupilRegion.clamped();
		save();
	}

	/** Records that the eye editor has been shown so it is not opened automatically again. */
	public static void markEyeEditorOpened() {
		// Skipping the write when the flag is already set avoids rewriting the file and bumping
		// settingsRevision for no change.
		if (eyeEditorOpened) {
			return;
		}
		eyeEditorOpened = true;
		save();
	}

	/**
	 * Builds a new screen each call from the current static values; closing it without saving
	 * leaves those values untouched, because save consumers and the saving runnable run only when
	 * the user saves.
	 */
	public static Screen screen(Screen parent) {
		// One-element arrays let the lambdas below change values that outlive them, since Java
		// lambdas can only capture effectively final locals. The eye region arrays hold x, y,
		// width and height in that order.
		boolean[] nextEyesEnabled = {eyesEnabled};
		int[] nextSclera = {sclera.x(), sclera.y(), sclera.width(), sclera.height()};
		int[] nextPupil = {pupil.x(), pupil.y(), pupil.width(), pupil.height()};
		ConfigBuilder builder = ConfigBuilder.create()
				.setParentScreen(parent)
				.setTitle(Component.translatable("config.vivid_move.title"))
					.setDoesConfirmSave(true);
			// The value at open time is kept so the saving runnable can tell whether the user
			// changed the combat switch.
			boolean originalServerCombat = RalteTixClientCore.serverCombatEnabled();
			boolean[] nextServerCombat = {originalServerCombat};
			ConfigCategory server = builder.getOrCreateCategory(
				Component.translatable("config.vivid_move.server"));
			// The description key depends on RalteTixClientCore.canEditServerConfig(), choosing
			// the admin or read-only text.
			server.addEntry(builder.entryBuilder()
				.startTextDescription(Component.translatable(
					RalteTixClientCore.canEditServerConfig()
						? "config.vivid_move.server.description.admin"
						: "config.vivid_move.server.description.read_only"))
				.build());
			// The save consumer only stages the value; the server update happens in the saving
			// runnable.
			BooleanListEntry combatEntry = builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.server.combat"),
					originalServerCombat)
				.setDefaultValue(true)
				.setTooltip(Component.translatable(
					"config.vivid_move.server.combat.tooltip"))
				.setSaveConsumer(value -> nextServerCombat[0] = value)
				.build();
			// The toggle is shown either way, but can be changed only when
			// RalteTixClientCore.canEditServerConfig() is true.
			combatEntry.setEditable(RalteTixClientCore.canEditServerConfig());
			server.addEntry(combatEntry);

			ConfigCategory animation = builder.getOrCreateCategory(
					Component.translatable("config.vivid_move.animation"));
		animation.addEntry(builder.entryBuilder()
				.startTextDescription(Component.translatable("config.vivid_move.animation.description"))
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.ik"), ikEnabled)
				.setDefaultValue(true)
				.setTooltip(Component.translatable("config.vivid_move.ik.tooltip"))
				.setSaveConsumer(value -> ikEnabled = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.pal_head_compatibility"),
						palHeadCompatibility)
				.setDefaultValue(false)
				.setTooltip(Component.translatable("config.vivid_move.pal_head_compatibility.tooltip"))
				.setSaveConsumer(value -> palHeadCompatibility = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.camera_smooth"),
						cameraSmooth)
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
				.startBooleanToggle(Component.translatable("config.vivid_move.animation.other_players"),
						animateOtherPlayers)
				.setDefaultValue(true)
				.setTooltip(Component.translatable("config.vivid_move.animation.other_players.tooltip"))
				.setSaveConsumer(value -> animateOtherPlayers = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.animation.simple_attack"),
						enableSimpleAttackAnimation)
				.setDefaultValue(false)
				.setTooltip(Component.translatable("config.vivid_move.animation.simple_attack.tooltip"))
				.setSaveConsumer(value -> enableSimpleAttackAnimation = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.animation.critical_freeze"),
					criticalFreeze)
			    .setDefaultValue(false)
			    .setTooltip(Component.translatable("config.vivid_move.animation.critical_freeze.tooltip"))
			    .setSaveConsumer(value -> criticalFreeze = value)
			    .build());
		animation.addEntry(builder.entryBuilder()
			    .startIntSlider(Component.translatable("config.vivid_move.animation.critical_freeze.ticks"),
				    criticalFreezeTicks, 1, 20)
			    .setDefaultValue(2)
			    .setTooltip(Component.translatable("config.vivid_move.animation.critical_freeze.ticks.tooltip"))
			    .setSaveConsumer(value -> criticalFreezeTicks = value)
			    .build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.animation.elytra_landing"),
						elytraLandingAnimation)
				.setDefaultValue(true)
				.setTooltip(Component.translatable("config.vivid_move.animation.elytra_landing.tooltip"))
				.setSaveConsumer(value -> elytraLandingAnimation = value)
				.build());
		// Float settings appear as integer percent sliders: 1.7 shows as 170, and saving 170 gives
		// 170 / 100 = 1.7.
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable(
						"config.vivid_move.animation.landing_spring.strength"),
						Math.round(landingSpringStrength * 100.0F), 0, 300)
				.setDefaultValue(170)
				.setTooltip(Component.translatable(
						"config.vivid_move.animation.landing_spring.strength.tooltip"))
				.setSaveConsumer(value -> landingSpringStrength = value / 100.0F)
				.build());
		// The display name comes from the enum constant, so STYLE_1 maps to
		// "config.vivid_move.run_style.style_1".
		animation.addEntry(builder.entryBuilder()
				.startEnumSelector(Component.translatable("config.vivid_move.run_style"),
						RunStyle.class, runStyle)
				.setDefaultValue(RunStyle.STYLE_1)
				.setEnumNameProvider(value -> Component.translatable(
						"config.vivid_move.run_style."
								+ value.name().toLowerCase(Locale.ROOT)))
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
				.startBooleanToggle(Component.translatable("config.vivid_move.crouch_transition"),
						crouchTransition)
				.setDefaultValue(true)
				.setTooltip(Component.translatable("config.vivid_move.crouch_transition.tooltip"))
				.setSaveConsumer(value -> crouchTransition = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable("config.vivid_move.crouch_transition.ticks"),
						crouchTransitionTicks, 1, 12)
				.setDefaultValue(5)
				.setTooltip(Component.translatable("config.vivid_move.crouch_transition.ticks.tooltip"))
				.setSaveConsumer(value -> crouchTransitionTicks = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable("config.vivid_move.animation.fade_in_extra_ticks"),
						animationFadeInExtraTicks, 0, 10)
				.setDefaultValue(1)
				.setTooltip(Component.translatable(
						"config.vivid_move.animation.fade_in_extra_ticks.tooltip"))
				.setSaveConsumer(value -> animationFadeInExtraTicks = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable("config.vivid_move.animation.fade_out_extra_ticks"),
						animationFadeOutExtraTicks, 0, 10)
				.setDefaultValue(1)
				.setTooltip(Component.translatable(
						"config.vivid_move.animation.fade_out_extra_ticks.tooltip"))
				.setSaveConsumer(value -> animationFadeOutExtraTicks = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.run_inertia"),
						runInertia)
				.setDefaultValue(true)
				.setTooltip(Component.translatable("config.vivid_move.run_inertia.tooltip"))
				.setSaveConsumer(value -> runInertia = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable("config.vivid_move.run_inertia.strength"),
						Math.round(runInertiaStrength * 100.0F), 0, 200)
				.setDefaultValue(60)
				.setTooltip(Component.translatable(
						"config.vivid_move.run_inertia.strength.tooltip"))
				.setSaveConsumer(value -> runInertiaStrength = value / 100.0F)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.running_tilt"),
						runningTilt)
				.setDefaultValue(true)
				.setTooltip(Component.translatable("config.vivid_move.running_tilt.tooltip"))
				.setSaveConsumer(value -> runningTilt = value)
				.build());
		// The slider shows whole degrees, so a stored 10.4 displays as 10 and is saved back as
		// 10.0.
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable(
						"config.vivid_move.running_tilt.max_degrees"),
						Math.round(runningTiltMaxDegrees), 0, 30)
				.setDefaultValue(10)
				.setTooltip(Component.translatable(
						"config.vivid_move.running_tilt.max_degrees.tooltip"))
				.setSaveConsumer(value -> runningTiltMaxDegrees = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.walk_inertia"),
						walkInertia)
				.setDefaultValue(true)
				.setTooltip(Component.translatable("config.vivid_move.walk_inertia.tooltip"))
				.setSaveConsumer(value -> walkInertia = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable(
						"config.vivid_move.walk_inertia.strength"),
						Math.round(walkInertiaStrength * 100.0F), 0, 200)
				.setDefaultValue(45)
				.setTooltip(Component.translatable(
						"config.vivid_move.walk_inertia.strength.tooltip"))
				.setSaveConsumer(value -> walkInertiaStrength = value / 100.0F)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.run_jump"),
						runJumpOptimization)
				.setDefaultValue(true)
				.setTooltip(Component.translatable("config.vivid_move.run_jump.tooltip"))
				.setSaveConsumer(value -> runJumpOptimization = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable("config.vivid_move.run_jump.window"),
						runJumpWindowTicks, 2, 60)
				.setDefaultValue(12)
				.setTooltip(Component.translatable("config.vivid_move.run_jump.window.tooltip"))
				.setSaveConsumer(value -> runJumpWindowTicks = value)
				.build());
		// The 1 to 60 slider maps to 0.01..0.60, the same range load() enforces.
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable("config.vivid_move.run_jump.speed"),
						Math.round(runJumpPlaybackSpeed * 100.0F), 1, 60)
				.setDefaultValue(25)
				.setTooltip(Component.translatable("config.vivid_move.run_jump.speed.tooltip"))
				.setSaveConsumer(value -> runJumpPlaybackSpeed = value / 100.0F)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable("config.vivid_move.run_jump.leg_spread"),
						Math.round(runJumpLegSpreadDegrees), 0, 90)
				.setDefaultValue(10)
				.setTooltip(Component.translatable("config.vivid_move.run_jump.leg_spread.tooltip"))
				.setSaveConsumer(value -> runJumpLegSpreadDegrees = value)
				.build());
		// Every item registry key as a string, sorted, offered as choices in both "add item"
		// dropdowns.
		List<String> availableItems = BuiltInRegistries.ITEM.keySet().stream()
				.map(ResourceLocation::toString)
				.sorted()
				.toList();
		// Each dropdown starts empty; an empty or blank value means nothing is added when saving.
		String[] addFullBody = {""};
		String[] addHeadHands = {""};
		// Each list starts as a mutable copy of the current set, so the saving runnable can append
		// the dropdown choice to it.
		AtomicReference<List<String>> nextFullBody = new AtomicReference<>(
				new ArrayList<>(disableFullBodyItems));
		AtomicReference<List<String>> nextHeadHands = new AtomicReference<>(
				new ArrayList<>(disableHeadAndHandsItems));
		// The chosen value is only staged in addFullBody; the saving runnable appends it to the
		// list.
		animation.addEntry(builder.entryBuilder()
				.startStringDropdownMenu(
						Component.translatable("config.vivid_move.animation.disable_full.add"),
						"")
				.setSelections(availableItems)
				.setSuggestionMode(true)
				.setTooltip(Component.translatable(
						"config.vivid_move.animation.disable_full.add.tooltip"))
				.setSaveConsumer(value -> addFullBody[0] = value)
				.build());
		// Cells that fail invalidItemId show an error message; the save consumer replaces the
		// staged list with a copy of the edited one.
		animation.addEntry(builder.entryBuilder()
				.startStrList(
						Component.translatable("config.vivid_move.animation.disable_full.list"),
						nextFullBody.get())
				.setDefaultValue(List.of())
				.setExpanded(true)
				.setDeleteButtonEnabled(true)
				.setCellErrorSupplier(RalteTixClientConfig::invalidItemId)
				.setTooltip(Component.translatable(
						"config.vivid_move.animation.disable_full.list.tooltip"))
				.setSaveConsumer(value -> nextFullBody.set(new ArrayList<>(value)))
				.build());
		// Works like the full-body pair above, staging into addHeadHands and nextHeadHands.
		animation.addEntry(builder.entryBuilder()
				.startStringDropdownMenu(
						Component.translatable(
								"config.vivid_move.animation.disable_head_hands.add"),
						"")
				.setSelections(availableItems)
				.setSuggestionMode(true)
				.setTooltip(Component.translatable(
						"config.vivid_move.animation.disable_head_hands.add.tooltip"))
				.setSaveConsumer(value -> addHeadHands[0] = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startStrList(
						Component.translatable("config.vivid_move.animation.disable_head_hands.list"),
						nextHeadHands.get())
				.setDefaultValue(List.of())
				.setExpanded(true)
				.setDeleteButtonEnabled(true)
				.setCellErrorSupplier(RalteTixClientConfig::invalidItemId)
				.setTooltip(Component.translatable(
						"config.vivid_move.animation.disable_head_hands.list.tooltip"))
				.setSaveConsumer(value -> nextHeadHands.set(new ArrayList<>(value)))
				.build());
		ConfigCategory idle = builder.getOrCreateCategory(Component.translatable("config.vivid_move.idle"));
		idle.addEntry(builder.entryBuilder().startTextDescription(Component.translatable("config.vivid_move.idle.description")).build());
		// The idle sliders write straight into the fields; min 5..120 and max 5..180 seconds.
		idle.addEntry(builder.entryBuilder().startIntSlider(Component.translatable("config.vivid_move.idle.minimum"), idleMinimumSeconds, 5, 120).setDefaultValue(15).setSaveConsumer(v->idleMinimumSeconds=v).build());
		idle.addEntry(builder.entryBuilder().startIntSlider(Component.translatable("config.vivid_move.idle.maximum"), idleMaximumSeconds, 5, 180).setDefaultValue(35).setSaveConsumer(v->idleMaximumSeconds=v).build());

		ConfigCategory eyes = builder.getOrCreateCategory(Component.translatable("config.vivid_move.eyes"));
		eyes.addEntry(builder.entryBuilder().startTextDescription(Component.translatable("config.vivid_move.eyes.description")).build());
		// The eye toggle is staged in nextEyesEnabled and applied in the saving runnable together
		// with the regions.
		eyes.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.eyes.enabled"), eyesEnabled)
				.setDefaultValue(false).setTooltip(Component.translatable(
						"config.vivid_move.eyes.editor.tooltip"))
				.setSaveConsumer(value -> nextEyesEnabled[0] = value)
				.build());
		eyes.addEntry(builder.entryBuilder()
				.startEnumSelector(Component.translatable(
						"config.vivid_move.eyes.texture_read_mode"),
						EyeTextureReadMode.class, eyeTextureReadMode)
				.setDefaultValue(EyeTextureReadMode.AVERAGE)
				.setEnumNameProvider(value -> Component.translatable(
						"config.vivid_move.eyes.texture_read_mode."
						+ value.name().toLowerCase(Locale.ROOT)))
				.setTooltip(Component.translatable("config.vivid_move.eyes.texture_read_mode.tooltip"))
				.setSaveConsumer(value -> eyeTextureReadMode = value)
				.build());
		eyes.addEntry(builder.entryBuilder()
				.startEnumSelector(Component.translatable(
						"config.vivid_move.eyes.brightness"), EyeBrightnessMode.class,
						eyeBrightnessMode)
				.setDefaultValue(EyeBrightnessMode.OFF)
				.setEnumNameProvider(value -> Component.translatable(
						"config.vivid_move.eyes.brightness."
								+ value.name().toLowerCase(Locale.ROOT)))
				.setTooltip(Component.translatable("config.vivid_move.eyes.brightness.tooltip"))
				.setSaveConsumer(value -> eyeBrightnessMode = value)
				.build());
		// The sclera sliders are added before the pupil-only brightness toggle and the pupil
		// sliders after it, which sets their order on the screen.
		addRegionEntries(builder, eyes, "sclera", nextSclera);
		eyes.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable(
						"config.vivid_move.eyes.pupil_only_brightness"),
						eyePupilOnlyBrightness)
				.setDefaultValue(true)
				.setTooltip(Component.translatable(
						"config.vivid_move.eyes.pupil_only_brightness.tooltip"))
				.setSaveConsumer(v -> eyePupilOnlyBrightness = v)
				.build());
		addRegionEntries(builder, eyes, "pupil", nextPupil);
		// Eye offsets are stored as fractions: a slider value of 72 saves as 0.72, and the 0 to
		// 200 range covers 0..2.
		eyes.addEntry(builder.entryBuilder().startIntSlider(Component.translatable("config.vivid_move.eyes.horizontal"), Math.round(eyeHorizontal*100), 0, 200).setDefaultValue(72).setSaveConsumer(v->eyeHorizontal=v/100f).build());
		eyes.addEntry(builder.entryBuilder().startIntSlider(Component.translatable("config.vivid_move.eyes.vertical"), Math.round(eyeVertical*100), 0, 200).setDefaultValue(55).setSaveConsumer(v->eyeVertical=v/100f).build());
		// Blink sliders write straight into the fields: 10..300 for the minimum and 20..600 for
		// the maximum.
		eyes.addEntry(builder.entryBuilder().startIntSlider(Component.translatable("config.vivid_move.eyes.blink_min"), blinkMinTicks, 10, 300).setDefaultValue(45).setSaveConsumer(v->blinkMinTicks=v).build());
		eyes.addEntry(builder.entryBuilder().startIntSlider(Component.translatable("config.vivid_move.eyes.blink_max"), blinkMaxTicks, 20, 600).setDefaultValue(165).setSaveConsumer(v->blinkMaxTicks=v).build());
		eyes.addEntry(builder.entryBuilder().startTextDescription(
				Component.translatable("config.vivid_move.eyes.pixel_editor_hint")).build());
		// Cloth Config runs the entry save consumers before this runnable, so the staged arrays
		// and lists already hold the edited values when it reads them.
		builder.setSavingRunnable(() -> {
			eyesEnabled = nextEyesEnabled[0];
			// Regions are rebuilt and clamped here, because the separate sliders allow x of 7 with
			// width 8; clamped() cuts that width to 1.
			sclera = new EyeRegion(nextSclera[0], nextSclera[1],
					nextSclera[2], nextSclera[3]).clamped();
			pupil = new EyeRegion(nextPupil[0], nextPupil[1],
					nextPupil[2], nextPupil[3]).clamped();
			// A blank dropdown value is ignored; otherwise the id is appended and validated by
			// itemIds() below.
			if (!addFullBody[0].isBlank()) {
				nextFullBody.get().add(addFullBody[0]);
			}
			if (!addHeadHands[0].isBlank()) {
				nextHeadHands.get().add(addHeadHands[0]);
			}
			// itemIds() drops invalid ids and duplicates, so picking an id that is already listed
			// adds nothing.
			disableFullBodyItems = itemIds(nextFullBody.get());
			disableHeadAndHandsItems = itemIds(nextHeadHands.get());
			// Saving before the server request keeps the local file written even if that request
			// fails.
			save();
			// The server is contacted only when the switch was changed.
			if (nextServerCombat[0] != originalServerCombat) {
				RalteTixClientCore.updateServerCombat(nextServerCombat[0]);
			}
		});

		// setSavingRunnable only registers the callback, so entries added to categories after it
		// are still saved before it runs.
		ConfigCategory visual = builder.getOrCreateCategory(Component.translatable("config.vivid_move.visual"));
		visual.addEntry(builder.entryBuilder()
			    .startBooleanToggle(Component.translatable("config.vivid_move.visual.sword_trail.transition_disable"), swordTrailTransitionDisable)
			    .setDefaultValue(false)
			    .setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.transition_disable.tooltip"))
			    .setSaveConsumer(v->swordTrailTransitionDisable=v)
			    .build());
		visual.addEntry(builder.entryBuilder().startTextDescription(Component.translatable("config.vivid_move.visual.description")).build());
		visual.addEntry(builder.entryBuilder().startBooleanToggle(Component.translatable("config.vivid_move.visual.sword_trail"), swordTrail).setDefaultValue(true).setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.tooltip")).setSaveConsumer(v->swordTrail=v).build());
		visual.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.visual.sword_trail.first_person"), firstPersonWeaponTrail)
				.setDefaultValue(false)
				.setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.first_person.tooltip"))
				.setSaveConsumer(v -> firstPersonWeaponTrail = v)
				.build());
		// Trail strength uses a 0 to 200 percent slider, so 100 saves as 1.0.
		visual.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable("config.vivid_move.visual.sword_trail.strength"),
						Math.round(swordTrailStrength*100),0,200).setDefaultValue(100)
				.setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.strength.tooltip"))
				.setSaveConsumer(v->swordTrailStrength=v/100f).build());
		visual.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.visual.sword_trail.emissive"),swordTrailEmissive)
				.setDefaultValue(false)
				.setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.emissive.tooltip"))
				.setSaveConsumer(v->swordTrailEmissive=v).build());
		visual.addEntry(builder.entryBuilder()
				.startEnumSelector(Component.translatable("config.vivid_move.visual.sword_trail.space"),
						TrailSpace.class, swordTrailSpace).setDefaultValue(TrailSpace.WORLD)
				.setEnumNameProvider(value -> Component.translatable(
						"config.vivid_move.visual.sword_trail.space."
						+ value.name().toLowerCase(Locale.ROOT)))
				.setTooltip(Component.translatable("config.vivid_move.visual.sword_trail.space.tooltip"))
				.setSaveConsumer(v->swordTrailSpace=v).build());
		visual.addEntry(builder.entryBuilder()
		    .startBooleanToggle(Component.translatable("config.vivid_move.visual.projectile_render_delay"), projectileRenderDelay)
		    .setDefaultValue(true)
		    .setTooltip(Component.translatable("config.vivid_move.visual.projectile_render_delay.tooltip"))
		    .setSaveConsumer(v->projectileRenderDelay=v)
		    .build());
		visual.addEntry(builder.entryBuilder()
		    .startBooleanToggle(Component.translatable("config.vivid_move.visual.directional_death_tilt"), directionalDeathTilt)
		    .setDefaultValue(true)
		    .setTooltip(Component.translatable("config.vivid_move.visual.directional_death_tilt.tooltip"))
		    .setSaveConsumer(v->directionalDeathTilt=v)
		    .build());
		// addEffect adds a toggle plus a 0 to 200 percent strength slider for each of these
		// effects.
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
				.startBooleanToggle(Component.translatable(
						"config.vivid_move.visual.riding_teleport_effects"),
						ridingTeleportEffects)
				.setDefaultValue(true)
				.setTooltip(Component.translatable(
						"config.vivid_move.visual.riding_teleport_effects.tooltip"))
				.setSaveConsumer(v -> ridingTeleportEffects = v)
				.build());
		visual.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable(
						"config.vivid_move.visual.mob_teleport_effects"),
						mobTeleportEffects)
				.setDefaultValue(true)
				.setTooltip(Component.translatable(
						"config.vivid_move.visual.mob_teleport_effects.tooltip"))
				.setSaveConsumer(v -> mobTeleportEffects = v)
				.build());
		// Shown in hundredths, so the default 50 saves as 0.5 and the top value 400 as 4.0.
		visual.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable(
						"config.vivid_move.visual.player_teleport_minimum_distance"),
						Math.round(playerTeleportMinimumDistance * 100.0F), 0, 400)
				.setDefaultValue(50)
				.setTooltip(Component.translatable(
						"config.vivid_move.visual.player_teleport_minimum_distance.tooltip"))
				.setSaveConsumer(v -> playerTeleportMinimumDistance =
						v / 100.0F)
				.build());
		addEffect(builder, visual, "hit", hitFeedback, hitFeedbackStrength,
				v -> hitFeedback = v, v -> hitFeedbackStrength = v);
		// Knockback has only a strength slider here; it has no toggle of its own.
		visual.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable(
						"config.vivid_move.visual.knockback.strength"),
						Math.round(knockbackFeedbackStrength * 100.0F), 0, 200)
				.setDefaultValue(100)
				.setTooltip(Component.translatable(
						"config.vivid_move.visual.knockback.strength.tooltip"))
				.setSaveConsumer(v -> knockbackFeedbackStrength = v / 100.0F)
				.build());
		visual.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.visual.hit_camera_tilt"),
						hitCameraTilt)
				.setDefaultValue(true)
				.setTooltip(Component.translatable("config.vivid_move.visual.hit_camera_tilt.tooltip"))
				.setSaveConsumer(v -> hitCameraTilt = v)
				.build());
		// Hit camera tilt strength goes to 300 percent, so 150 saves as 1.5.
		visual.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable(
						"config.vivid_move.visual.hit_camera_tilt.strength"),
						Math.round(hitCameraTiltStrength * 100.0F), 0, 300)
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
	    .setSaveConsumer(v->fishingLineToRod=v)
	    .build());

		ConfigCategory blood = builder.getOrCreateCategory(Component.translatable("config.vivid_move.blood"));
		blood.addEntry(builder.entryBuilder()
				.startTextDescription(Component.translatable("config.vivid_move.blood.description"))
				.build());
		// The master switch drives the gating in the blood flag getters; the per-effect toggles
		// below are stored even while it is off.
		blood.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable("config.vivid_move.blood.master"), bloodVisuals)
				.setDefaultValue(false)
				.setTooltip(Component.translatable("config.vivid_move.blood.master.tooltip"))
				.setSaveConsumer(v -> bloodVisuals = v)
				.build());
		addBloodEffect(builder, blood, "body", bodyBlood, bodyBloodStrength,
				v -> bodyBlood = v, v -> bodyBloodStrength = v);
		addBloodEffect(builder, blood, "armor", armorBlood, armorBloodStrength,
				v -> armorBlood = v, v -> armorBloodStrength = v);
		addBloodEffect(builder, blood, "entity", entityBlood, entityBloodStrength,
				v -> entityBlood = v, v -> entityBloodStrength = v);
		addBloodEffect(builder, blood, "item", itemBlood, itemBloodStrength,
				v -> itemBlood = v, v -> itemBloodStrength = v);
		addBloodEffect(builder, blood, "armor_breaking", armorBreaking,
				armorBreakingStrength, v -> armorBreaking = v,
				v -> armorBreakingStrength = v);

		return builder.build();
	}

	/**
	 * Adds a toggle and a strength slider under "config.vivid_move.visual." plus name; both
	 * default to on and 100 percent.
	 */
	private static void addEffect(ConfigBuilder builder, ConfigCategory category,
			String name, boolean enabled, float strength,
			Consumer<Boolean> enabledSave,
			Consumer<Float> strengthSave) {
		// For name "mining" the keys are "config.vivid_move.visual.mining", its ".tooltip" and
		// ".strength", while all strength sliders share one tooltip key.
		String key = "config.vivid_move.visual." + name;
		category.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable(key), enabled)
				.setDefaultValue(true)
				.setTooltip(Component.translatable(key + ".tooltip"))
				.setSaveConsumer(enabledSave)
				.build());
		// The slider shows strength times 100, rounded, and hands value / 100 to the caller's
		// setter, so 150 becomes 1.5.
		category.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable(key + ".strength"),
						Math.round(strength * 100.0F), 0, 200)
				.setDefaultValue(100)
				.setTooltip(Component.translatable(
						"config.vivid_move.visual.strength.tooltip"))
				.setSaveConsumer(v -> strengthSave.accept(v / 100.0F))
				.build());
	}

	/**
	 * Same shape as addEffect, but under the "config.vivid_move.blood." prefix with a shared blood
	 * strength tooltip.
	 */
	private static void addBloodEffect(ConfigBuilder builder, ConfigCategory category,
			String name, boolean enabled, float strength,
			Consumer<Boolean> enabledSave,
			Consumer<Float> strengthSave) {
		String key = "config.vivid_move.blood." + name;
		category.addEntry(builder.entryBuilder()
				.startBooleanToggle(Component.translatable(key), enabled)
				.setDefaultValue(true)
				.setTooltip(Component.translatable(key + ".tooltip"))
				.setSaveConsumer(enabledSave)
				.build());
		category.addEntry(builder.entryBuilder()
				.startIntSlider(Component.translatable(key + ".strength"),
						Math.round(strength * 100.0F), 0, 200)
				.setDefaultValue(100)
				.setTooltip(Component.translatable(
						"config.vivid_move.blood.strength.tooltip"))
				.setSaveConsumer(v -> strengthSave.accept(v / 100.0F))
				.build());
	}

	/**
	 * Adds x, y, width and height sliders that write into values[0..3]. Reset defaults are the
	 * sclera region (1, 3, 6, 2) when name is "sclera" and the pupil region (2, 3, 4, 2) for any
	 * other name.
	 */
	private static void addRegionEntries(ConfigBuilder builder, ConfigCategory category,
			String name, int[] values) {
		String key = "config.vivid_move.eyes." + name + ".";
		// Position sliders run 0..7 and size sliders 1..8 on their own; combinations that overrun
		// the grid are clamped in the saving runnable.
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
	 * Synchronized with load(); it is also run from the shutdown hook thread. It rebuilds the
	 * whole Data from the static fields, so any field not copied here would be lost from the file.
	 */
	private static synchronized boolean save() {
		// When TaczCompat.isAvailable() is true, the registry key of every item that
		// TaczCompat.isGun accepts is merged into the full-body list; the merged ids stay in the
		// in-memory set and are written to the file.
		LinkedHashSet<String> excludedItems = new LinkedHashSet<>(disableFullBodyItems);
		if (TaczCompat.isAvailable()) {
			for (Item item : BuiltInRegistries.ITEM) {
				if (TaczCompat.isGun(item)) {
					excludedItems.add(BuiltInRegistries.ITEM.getKey(item).toString());
				}
			}
		}
		// The merged set replaces the field, so disablesFullBody sees the added items immediately.
		disableFullBodyItems = Collections.unmodifiableSet(excludedItems);

		// A fresh Data is filled rather than changing the holder's current object.
		Data data = new Data();
		data.ikEnabled = ikEnabled; data.cameraSmooth = cameraSmooth;
		data.palHeadCompatibility = palHeadCompatibility;
		data.ledgeFootPlacement = ledgeFootPlacement;
		data.animateOtherPlayers = animateOtherPlayers;
		data.itemAnimationScaling = itemAnimationScaling;
		data.enableSimpleAttackAnimation = enableSimpleAttackAnimation;
		data.criticalFreeze = criticalFreeze;
			data.criticalFreezeTicks = criticalFreezeTicks;
		data.elytraLandingAnimation = elytraLandingAnimation;
		data.landingSpringStrength = landingSpringStrength;
		data.eyesEnabled = eyesEnabled;
		data.eyeEditorOpened = eyeEditorOpened;
		data.eyeTextureReadMode = eyeTextureReadMode;
		data.eyePupilOnlyBrightness = eyePupilOnlyBrightness;
		data.eyeBrightnessMode = eyeBrightnessMode;
		data.sclera = sclera; data.pupil = pupil; data.eyeHorizontal = eyeHorizontal; data.eyeVertical = eyeVertical; data.blinkMinTicks = blinkMinTicks; data.blinkMaxTicks = blinkMaxTicks;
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
		data.idleMinimumSeconds = idleMinimumSeconds; data.idleMaximumSeconds = idleMaximumSeconds;
		data.crouchTransition = crouchTransition;
		data.crouchTransitionTicks = crouchTransitionTicks;
		data.animationFadeInExtraTicks = animationFadeInExtraTicks;
		data.animationFadeOutExtraTicks = animationFadeOutExtraTicks;
		data.runInertia = runInertia;
		data.runInertiaStrength = runInertiaStrength;
		data.runningTilt = runningTilt;
		data.runningTiltMaxDegrees = runningTiltMaxDegrees;
		data.walkInertia = walkInertia;
		data.walkInertiaStrength = walkInertiaStrength;
		data.runJumpOptimization = runJumpOptimization;
		data.runJumpWindowTicks = runJumpWindowTicks;
		data.runJumpPlaybackSpeed = runJumpPlaybackSpeed;
		data.runJumpLegSpreadDegrees = runJumpLegSpreadDegrees;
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
		data.swordTrailTransitionDisable = swordTrailTransitionDisable;
		data.swordTrail = swordTrail;
		data.firstPersonWeaponTrail = firstPersonWeaponTrail;
		data.swordTrailStrength = swordTrailStrength;
		data.swordTrailEmissive = swordTrailEmissive;
		data.swordTrailSpace = swordTrailSpace;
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
		// The sets are copied into new ArrayLists because Data stores lists.
		data.disableFullBodyItems = new ArrayList<>(disableFullBodyItems);
		data.disableHeadAndHandsItems = new ArrayList<>(disableHeadAndHandsItems);
		// setConfig must come before save(), since the holder writes the object it currently
		// holds.
		ConfigHolder<Data> holder = holder();
		holder.setConfig(data);
		holder.save();
		// Incremented only after the holder has written.
		settingsRevision++;
		return true;
	}

	/**
	 * Registers Data with AutoConfig on the first call and reuses that holder afterwards.
	 */
	private static ConfigHolder<Data> holder() {
		if (configHolder == null) {
			// Gson serializes Data as JSON under the name given by its @Config annotation.
			configHolder = AutoConfig.register(Data.class, GsonConfigSerializer::new);
		}
		return configHolder;
	}

	/**
	 * Synchronized and guarded by the flag, so repeated load() calls add at most one hook.
	 */
	private static synchronized void registerShutdownHook() {
		if (shutdownHookRegistered) {
			return;
		}
		shutdownHookRegistered = true;
		// The hook runs save() on its own thread during JVM shutdown, writing the settings held in
		// memory at that moment.
		java.lang.Runtime.getRuntime().addShutdownHook(new Thread(
				RalteTixClientConfig::save, "Vivid Move client config save"));
	}

	/**
	 * A rectangle on an 8 by 8 grid, given by its top-left cell and its size.
	 */
	public record EyeRegion(int x, int y, int width, int height) {
		/**
		 * x and y are clamped to 0..7, then width and height are limited to the room left and kept
		 * at least 1. For example (7, 3, 6, 2) becomes (7, 3, 1, 2), and (-2, 9, 0, 4) becomes (0,
		 * 7, 1, 1).
		 */
		public EyeRegion clamped() {
			int cx = Math.max(0, Math.min(7, x)), cy = Math.max(0, Math.min(7, y));
			return new EyeRegion(cx, cy, Math.max(1, Math.min(8 - cx, width)), Math.max(1, Math.min(8 - cy, height)));
		}
	}

	public enum RunStyle {
		STYLE_1, STYLE_2
	}

	public enum EyeTextureReadMode {
		AVERAGE, CENTER, DOMINANT
	}

	public enum EyeBrightnessMode {
		OFF, POSITIVE_EFFECTS, ALWAYS
	}

	/** Decides whether the shared weapon trail follows the player or stays in world space. */
	public enum TrailSpace {
		WORLD, PLAYER
	}

	/**
	 * AutoConfig serializes this class. Boxed types let a field hold null, which load() replaces
	 * with a fallback through the value() helpers.
	 */
	@Config(name = "vivid_move-client")
	public static final class Data implements ConfigData {
		public Boolean ikEnabled = true;
		public Boolean cameraSmooth = true;
		public Boolean palHeadCompatibility = false;
		public Boolean ledgeFootPlacement = true;
		public Boolean animateOtherPlayers = true;
		public Boolean itemAnimationScaling = true;
		public Boolean enableSimpleAttackAnimation = false;
	    public Boolean criticalFreeze = false;
		public Integer criticalFreezeTicks = 2;
		public Boolean elytraLandingAnimation = true;
		public Float landingSpringStrength = 1.7F;
	    public Boolean eyesEnabled = false;
		public Boolean eyeEditorOpened = false;
		public EyeTextureReadMode eyeTextureReadMode = EyeTextureReadMode.AVERAGE;
		public Boolean eyePupilOnlyBrightness = true;
		public EyeBrightnessMode eyeBrightnessMode = EyeBrightnessMode.OFF;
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
		public Float runInertiaStrength = 0.60F;
		public Boolean runningTilt = true;
		public Float runningTiltMaxDegrees = 10.0F;
		public Boolean walkInertia = true;
		public Float walkInertiaStrength = 0.45F;
		public Boolean runJumpOptimization = true;
		public Integer runJumpWindowTicks = 12;
		public Float runJumpPlaybackSpeed = 0.25F;
		public Float runJumpLegSpreadDegrees = 10.0F;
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
		public Boolean swordTrailTransitionDisable = false;
		public Boolean swordTrail = true;
		public Boolean firstPersonWeaponTrail = false;
		public Float swordTrailStrength = 1.0F;
		public Boolean swordTrailEmissive = false;
		public TrailSpace swordTrailSpace = TrailSpace.WORLD;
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
		 * Lists of item id strings; load() turns them into validated sets and save() writes the
		 * sets back.
		 */
		public List<String> disableFullBodyItems = new ArrayList<>();
		public List<String> disableHeadAndHandsItems = new ArrayList<>();
	}

	/**
	 * Each value() overload unboxes the stored value and returns the fallback when it is null.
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
	 * Example: null or NaN gives 1.0, 3.5 gives 2.0 and -1 gives 0.
	 */
	private static float strength(Float value) {
		float strength = value(value, 1.0F);
		return Float.isFinite(strength) ? Math.max(0.0F, Math.min(2.0F, strength)) : 1.0F;
	}

	/**
	 * A null list gives an empty set. Order of first appearance is kept, so ["a:b", "bad id",
	 * "a:b"] gives {"a:b"} when "a:b" is a registered item.
	 */
	private static Set<String> itemIds(List<String> values) {
		if (values == null) {
			return Set.of();
		}
		LinkedHashSet<String> valid = new LinkedHashSet<>();
		for (String value : values) {
			if (value != null && invalidItemId(value).isEmpty()) {
				valid.add(value);
			}
		}
		return Collections.unmodifiableSet(valid);
	}

	/**
	 * Returns empty for a valid id and an error message otherwise, the form the list entries' cell
	 * error supplier expects; tryParse returns null for malformed text, which is treated as
	 * invalid.
	 */
	private static Optional<Component> invalidItemId(String value) {
		ResourceLocation id = ResourceLocation.tryParse(value);
		return id != null && BuiltInRegistries.ITEM.containsKey(id)
				? Optional.empty()
				: Optional.of(Component.translatable(
						"config.vivid_move.animation.invalid_item"));
	}

	/**
	 * Null and empty stacks never match. For others the registry key string of the stack's item is
	 * looked up in the given set.
	 */
	private static boolean matchesConfiguredItem(Set<String> ids, ItemStack stack) {
		return stack != null && !stack.isEmpty()
				&& ids.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
	}
}
