/*
 * Keeps every client setting in static fields, mirrors them into the Data class that AutoConfig
 * persists as JSON, and builds a Cloth Config screen for editing them. load() gets or registers
 * the holder and copies each Data field into its static twin. Null values fall back to a default
 * and ranged numbers are clamped, then save() writes the normalized values back. In the screen,
 * most save consumers write fields directly, while the eye toggle, both eye regions, the item
 * lists and the server combat flag are buffered and applied in the saving runnable, which calls
 * save(). save() builds a fresh Data from the fields, stores it through the holder and bumps
 * settingsRevision so readers can notice the change.
 */
package com.raltetix.fabric;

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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Static-only holder: the private constructor prevents instances, and the annotation limits the
 * class to the client environment.
 */
@Environment(EnvType.CLIENT)
public final class RalteTixClientConfig {
	/**
	 * Created lazily by holder(), so it stays null until the first load() or save(); load() relies
	 * on that null to tell a first registration from a reload.
	 */
	private static ConfigHolder<Data> configHolder;
	/**
	 * Set once by registerShutdownHook so that repeated load() calls add only a single JVM
	 * shutdown hook.
	 */
	private static boolean shutdownHookRegistered;
	/**
	 * Each initializer in this block matches the default of the same-named field in Data, so the
	 * getters give those defaults before load() has run.
	 */
	private static boolean ikEnabled = true;
	private static boolean cameraSmooth = true;
	private static boolean palHeadCompatibility = false;
	private static boolean ledgeFootPlacement = true;
	private static boolean animateOtherPlayers = true;
	private static boolean itemAnimationScaling = true;
	private static boolean enableSimpleAttackAnimation = false;
	private static boolean criticalFreeze = false;
	private static int criticalFreezeTicks = 2;
	private static boolean elytraLandingAnimation = true;
	private static float landingSpringStrength = 1.7F;
	private static boolean eyesEnabled = false;
	private static boolean eyeEditorOpened = false;
	private static EyeTextureReadMode eyeTextureReadMode = EyeTextureReadMode.AVERAGE;
	private static boolean eyePupilOnlyBrightness = true;
	private static EyeBrightnessMode eyeBrightnessMode = EyeBrightnessMode.OFF;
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
	private static int idleMinimumSeconds = 15;
	private static int idleMaximumSeconds = 35;
	private static boolean crouchTransition = true;
	private static int crouchTransitionTicks = 5;
	private static int animationFadeInExtraTicks = 1;
	private static int animationFadeOutExtraTicks = 1;
	private static boolean runInertia = true;
	private static float runInertiaStrength = 0.6F;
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
	 * Item id strings in the form produced by class_7923.field_41178.method_10221(...).toString(),
	 * compared exactly by matchesConfiguredItem. load(), the screen's saving runnable and save()
	 * replace these sets wholesale, and every set assigned here is unmodifiable.
	 */
	private static Set<String> disableFullBodyItems = Set.of();
	private static Set<String> disableHeadAndHandsItems = Set.of();
	/**
	 * Incremented by every save(), including the one at the end of load() and the one run by the
	 * shutdown hook; it starts at 0 and only counts up.
	 */
	private static long settingsRevision;

	private RalteTixClientConfig() {}

	/**
	 * Must run before the getters reflect the file. The shutdown hook is registered first, then
	 * the holder is obtained, and the file is reloaded only when the holder already existed; a
	 * brand-new holder is used as AutoConfig.register returned it. Null Data fields fall back
	 * either to a fixed literal or to the current static value, so nulls never reach the getters.
	 * Ends with save(), so clamped values, dropped item ids and fields added since the file was
	 * written go back to disk.
	 */
	public static synchronized void load() {
		registerShutdownHook();
		// Captured before holder() runs, because holder() assigns configHolder and the check would
		// then always see a non-null holder.
		boolean alreadyRegistered = configHolder != null;
		ConfigHolder<Data> holder = holder();
		if (alreadyRegistered) {
			holder.load();
		}

		// A null config skips all copying; the current static fields are still written out by the
		// save() at the end.
		Data data = holder.getConfig();
		if (data != null) {
			// These three fall back to fixed literals, so a null in the file resets them to the
			// default even on a reload.
			ikEnabled = value(data.ikEnabled, true);
			cameraSmooth = value(data.cameraSmooth, true);
			palHeadCompatibility = value(data.palHeadCompatibility, false);
			ledgeFootPlacement = value(data.ledgeFootPlacement, true);
			// The fallback here is the current field, not a literal: on a first load that is the
			// initializer, and on a reload it is whatever the previous load or the screen left
			// there.
			animateOtherPlayers = value(data.animateOtherPlayers, animateOtherPlayers);
			itemAnimationScaling = value(data.itemAnimationScaling, itemAnimationScaling);
			enableSimpleAttackAnimation = value(data.enableSimpleAttackAnimation, false);
			criticalFreeze = value(data.criticalFreeze, false);
			// Clamped to 1..20, the same range as the screen slider: a stored 0 becomes 1, a
			// stored 25 becomes 20, and a null becomes 2.
			criticalFreezeTicks = Math.max(1, Math.min(20, value(data.criticalFreezeTicks, 2)));
			elytraLandingAnimation = value(data.elytraLandingAnimation, true);
			// Kept within 0..3, which matches the 0..300 percent slider in screen(); a stored 4.2
			// becomes 3.0.
			landingSpringStrength = Math.max(0.0F, Math.min(3.0F, value(data.landingSpringStrength, 1.7F)));
			eyesEnabled = value(data.eyesEnabled, false);
			eyeEditorOpened = value(data.eyeEditorOpened, eyeEditorOpened);
			// A null mode keeps the current value, unlike eyeBrightnessMode just below, which
			// resets to OFF when the file holds null.
			if (data.eyeTextureReadMode != null) {
				eyeTextureReadMode = data.eyeTextureReadMode;
			}
			eyePupilOnlyBrightness = value(data.eyePupilOnlyBrightness, true);
			eyeBrightnessMode = data.eyeBrightnessMode == null ? EyeBrightnessMode.OFF : data.eyeBrightnessMode;
			// Regions are clamped on the way in, so a hand-edited file cannot leave a region
			// outside the bounds that EyeRegion.clamped enforces.
			if (data.sclera != null) {
				sclera = data.sclera.clamped();
			}
			if (data.pupil != null) {
				pupil = data.pupil.clamped();
			}
			eyeHorizontal = value(data.eyeHorizontal, eyeHorizontal);
			eyeVertical = value(data.eyeVertical, eyeVertical);
			blinkMinTicks = value(data.blinkMinTicks, blinkMinTicks);
			// The maximum is raised to at least the minimum just read, so blinkMinTicks must be
			// assigned first. Stored values 200 and 100 give a minimum of 200 and a maximum of
			// 200.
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
			swordTrailTransitionDisable = value(data.swordTrailTransitionDisable, false);
			swordTrail = value(data.swordTrail, swordTrail);
			firstPersonWeaponTrail = value(data.firstPersonWeaponTrail, false);
			float trailStrength = value(data.swordTrailStrength, 1.0F);
			// Non-finite input is replaced outright rather than clamped, because Math.min and
			// Math.max would pass NaN through: NaN or infinity becomes 1.0, and 2.7 becomes 2.0.
			// strength() applies the same rule.
			swordTrailStrength = Float.isFinite(trailStrength) ? Math.max(0.0F, Math.min(2.0F, trailStrength)) : 1.0F;
			swordTrailEmissive = value(data.swordTrailEmissive, false);
			if (data.swordTrailSpace != null) {
				swordTrailSpace = data.swordTrailSpace;
			}
			elytraSpeedFov = value(data.elytraSpeedFov, elytraSpeedFov);
			fishingLineToRod = value(data.fishingLineToRod, fishingLineToRod);
			projectileRenderDelay = value(data.projectileRenderDelay, projectileRenderDelay);
			directionalDeathTilt = value(data.directionalDeathTilt, directionalDeathTilt);
			idleMinimumSeconds = value(data.idleMinimumSeconds, idleMinimumSeconds);
			// Same ordering rule as the blink pair: idleMinimumSeconds is read first so the
			// maximum can be lifted to it, and stored values 40 and 30 give 40 and 40.
			idleMaximumSeconds = Math.max(idleMinimumSeconds, value(data.idleMaximumSeconds, idleMaximumSeconds));
			crouchTransition = value(data.crouchTransition, crouchTransition);
			// The range 1..12 matches the crouch slider. The two fade extras below use 0..10 with
			// a fixed fallback of 1 instead of the current value.
			crouchTransitionTicks = Math.max(1, Math.min(12, value(data.crouchTransitionTicks, crouchTransitionTicks)));
			animationFadeInExtraTicks = Math.max(0, Math.min(10, value(data.animationFadeInExtraTicks, 1)));
			animationFadeOutExtraTicks = Math.max(0, Math.min(10, value(data.animationFadeOutExtraTicks, 1)));
			runInertia = value(data.runInertia, runInertia);
			runInertiaStrength = Math.max(0.0F, Math.min(2.0F, value(data.runInertiaStrength, runInertiaStrength)));
			runningTilt = value(data.runningTilt, runningTilt);
			runningTiltMaxDegrees = Math.max(0.0F, Math.min(30.0F, value(data.runningTiltMaxDegrees, runningTiltMaxDegrees)));
			walkInertia = value(data.walkInertia, walkInertia);
			walkInertiaStrength = Math.max(0.0F, Math.min(2.0F, value(data.walkInertiaStrength, walkInertiaStrength)));
			runJumpLegSpreadDegrees = Math.max(0.0F, Math.min(90.0F, value(data.runJumpLegSpreadDegrees, runJumpLegSpreadDegrees)));
			runJumpOptimization = value(data.runJumpOptimization, runJumpOptimization);
			runJumpWindowTicks = Math.max(2, Math.min(60, value(data.runJumpWindowTicks, runJumpWindowTicks)));
			// The lower bound of 0.01 keeps the speed above zero and matches the slider's 1..60
			// hundredths; a stored 0.9 becomes 0.6.
			runJumpPlaybackSpeed = Math.max(0.01F, Math.min(0.6F, value(data.runJumpPlaybackSpeed, runJumpPlaybackSpeed)));
			if (data.runStyle != null) {
				runStyle = data.runStyle;
			}
			miningFeedbackStrength = value(data.miningFeedbackStrength, miningFeedbackStrength);
			vehiclePlacementStrength = value(data.vehiclePlacementStrength, vehiclePlacementStrength);
			motionStretchStrength = value(data.motionStretchStrength, motionStretchStrength);
			boatTiltStrength = value(data.boatTiltStrength, boatTiltStrength);
			minecartEffectsStrength = value(data.minecartEffectsStrength, minecartEffectsStrength);
			teleportEffectsStrength = value(data.teleportEffectsStrength, teleportEffectsStrength);
			// In this group only playerTeleportMinimumDistance, hitCameraTiltStrength and
			// elytraSpeedFovStrength are clamped; the other strengths are copied with just the
			// null fallback.
			playerTeleportMinimumDistance = Math.max(0.0F, Math.min(4.0F, value(data.playerTeleportMinimumDistance, playerTeleportMinimumDistance)));
			hitFeedbackStrength = value(data.hitFeedbackStrength, hitFeedbackStrength);
			knockbackFeedbackStrength = value(data.knockbackFeedbackStrength, knockbackFeedbackStrength);
			hitCameraTiltStrength = Math.max(0.0F, Math.min(3.0F, value(data.hitCameraTiltStrength, hitCameraTiltStrength)));
			impactWaveStrength = value(data.impactWaveStrength, impactWaveStrength);
			elytraSpeedFovStrength = Math.max(0.0F, Math.min(2.0F, value(data.elytraSpeedFovStrength, elytraSpeedFovStrength)));
			// The blood flags fall back to fixed literals. Each sub-flag getter still reports
			// false while bloodVisuals is false, whatever is read here.
			bloodVisuals = value(data.bloodVisuals, false);
			bodyBlood = value(data.bodyBlood, true);
			armorBlood = value(data.armorBlood, true);
			entityBlood = value(data.entityBlood, true);
			itemBlood = value(data.itemBlood, true);
			armorBreaking = value(data.armorBreaking, true);
			// strength() turns null, NaN and infinities into 1.0 and clamps any other value to
			// 0..2.
			bodyBloodStrength = strength(data.bodyBloodStrength);
			armorBloodStrength = strength(data.armorBloodStrength);
			entityBloodStrength = strength(data.entityBloodStrength);
			itemBloodStrength = strength(data.itemBloodStrength);
			armorBreakingStrength = strength(data.armorBreakingStrength);
			// itemIds drops null entries, ids rejected by invalidItemId and duplicates, and keeps
			// first-seen order.
			disableFullBodyItems = itemIds(data.disableFullBodyItems);
			disableHeadAndHandsItems = itemIds(data.disableHeadAndHandsItems);
		}
		// Runs even when nothing changed, so every load() rewrites the file and bumps
		// settingsRevision. Both methods lock the class monitor, and the nested call works because
		// Java monitors are reentrant.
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

	public static int criticalFreezeTicks() {
		return criticalFreezeTicks;
	}

	public static boolean elytraLandingAnimation() {
		return elytraLandingAnimation;
	}

	public static float landingSpringStrength() {
		return landingSpringStrength;
	}

	public static boolean eyesEnabled() {
		return eyesEnabled;
	}

	/**
	 * Inverted flag: returns true until markEyeEditorOpened has run once.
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
	 * Returned directly. EyeRegion is a record of four ints, so callers cannot change the stored
	 * region through it.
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
	 * After any load() this is at least blinkMinTicks(); the screen sets the two values
	 * independently, so until the next load() it can be lower.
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
	 * Like the blink pair, load() guarantees this is at least idleMinimumSeconds(), but a screen
	 * save can leave it lower until the next load().
	 */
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

	public static boolean runningTilt() {
		return runningTilt;
	}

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

	public static int runJumpWindowTicks() {
		return runJumpWindowTicks;
	}

	public static float runJumpPlaybackSpeed() {
		return runJumpPlaybackSpeed;
	}

	public static float runJumpLegSpreadDegrees() {
		return runJumpLegSpreadDegrees;
	}

	public static RunStyle runStyle() {
		return runStyle;
	}

	public static boolean bloodVisuals() {
		return bloodVisuals;
	}

	public static boolean bodyBlood() {
		// The sub-effect getters are gated by the master bloodVisuals flag, so with bloodVisuals
		// false all five return false whatever their own fields hold; the strength getters below
		// are not gated.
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
	 * Combines the raw blood flags and strengths into one Objects.hash value that a caller can
	 * compare with an earlier one to spot a change. Equal values do not strictly prove equal
	 * settings, because hashes can collide.
	 */
	public static int bloodVisualSignature() {
		return Objects.hash(
				bloodVisuals, bodyBlood, armorBlood, entityBlood, itemBlood, armorBreaking,
				bodyBloodStrength, armorBloodStrength, entityBloodStrength, itemBloodStrength, armorBreakingStrength
		);
	}

	/**
	 * Lets callers cache derived state and rebuild it when this number differs from the one they
	 * last saw.
	 */
	public static long settingsRevision() {
		return settingsRevision;
	}

	/**
	 * Returns false when stack is null or stack.method_7960() is true; otherwise checks
	 * disableFullBodyItems, which also holds any ids that save() merged in from TaczCompat.
	 */
	public static boolean disablesFullBody(class_1799 stack) {
		return matchesConfiguredItem(disableFullBodyItems, stack);
	}

	public static boolean disablesHeadAndHands(class_1799 stack) {
		return matchesConfiguredItem(disableHeadAndHandsItems, stack);
	}

	/**
	 * Clamps both regions, stores them and saves at once, which bumps settingsRevision. Both
	 * region arguments must be non-null, because clamped() is called on them.
	 */
	public static void setEyes(boolean enabled, EyeRegion whiteRegion, EyeRegion pupilRegion) {
		eyesEnabled = enabled;
		sclera = whiteRegion.clamped();
		pupil = pupilRegion.clamped();
		save();
	}

	/**
	 * Writes only on the first call; later calls return before save(), so they neither touch the
	 * file nor change settingsRevision.
	 */
	public static void markEyeEditorOpened() {
		if (eyeEditorOpened) {
			return;
		}
		eyeEditorOpened = true;
		save();
	}

	/**
	 * Builds a new screen on each call from the current field values, so call it after load().
	 * Most entries write straight into the static fields through their save consumers. Cloth
	 * Config runs those consumers before the saving runnable, so when the runnable calls save()
	 * every directly bound field already holds its new value. Cancelling the screen leaves all
	 * fields untouched.
	 */
	public static class_437 screen(class_437 parent) {
		// Single-element arrays let the lambdas below hand values back, since captured locals must
		// be effectively final. These values stay out of the static fields until the saving
		// runnable applies them.
		boolean[] nextEyesEnabled = new boolean[] { eyesEnabled };
		// Regions are held as x, y, width and height so that addRegionEntries can write each slot
		// by index.
		int[] nextSclera = new int[] { sclera.x(), sclera.y(), sclera.width(), sclera.height() };
		int[] nextPupil = new int[] { pupil.x(), pupil.y(), pupil.width(), pupil.height() };
		ConfigBuilder builder = ConfigBuilder.create()
				.setParentScreen(parent)
				.setTitle(class_2561.method_43471("config.vivid_move.title"))
				.setDoesConfirmSave(true);
		// Snapshot of the server flag taken when the screen opens; the saving runnable sends an
		// update only when the chosen value differs from it.
		boolean originalServerCombat = RalteTixClientCore.serverCombatEnabled();
		boolean[] nextServerCombat = new boolean[] { originalServerCombat };
		// The description key depends on canEditServerConfig() at the moment the screen is built.
		ConfigCategory server = builder.getOrCreateCategory(class_2561.method_43471("config.vivid_move.server"));
		server.addEntry(builder.entryBuilder().startTextDescription(class_2561.method_43471(
				RalteTixClientCore.canEditServerConfig()
						? "config.vivid_move.server.description.admin"
						: "config.vivid_move.server.description.read_only"
		)).build());
		// Built as a separate variable so that setEditable can be applied before the entry is
		// added to the category.
		BooleanListEntry combatEntry = builder.entryBuilder()
				.startBooleanToggle(
						class_2561.method_43471("config.vivid_move.server.combat"),
						originalServerCombat
				)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.server.combat.tooltip"))
				.setSaveConsumer(value -> nextServerCombat[0] = value)
				.build();
		// When canEditServerConfig() is false the toggle is shown but cannot be edited, so
		// nextServerCombat keeps its original value and no update is sent.
		combatEntry.setEditable(RalteTixClientCore.canEditServerConfig());
		server.addEntry(combatEntry);
		ConfigCategory animation = builder.getOrCreateCategory(class_2561.method_43471("config.vivid_move.animation"));
		animation.addEntry(builder.entryBuilder().startTextDescription(class_2561.method_43471("config.vivid_move.animation.description")).build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.ik"), ikEnabled)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.ik.tooltip"))
				.setSaveConsumer(value -> ikEnabled = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.pal_head_compatibility"), palHeadCompatibility)
				.setDefaultValue(false)
				.setTooltip(class_2561.method_43471("config.vivid_move.pal_head_compatibility.tooltip"))
				.setSaveConsumer(value -> palHeadCompatibility = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.camera_smooth"), cameraSmooth)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.camera_smooth.tooltip"))
				.setSaveConsumer(value -> cameraSmooth = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.ledge_feet"), ledgeFootPlacement)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.ledge_feet.tooltip"))
				.setSaveConsumer(value -> ledgeFootPlacement = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.animation.other_players"), animateOtherPlayers)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.other_players.tooltip"))
				.setSaveConsumer(value -> animateOtherPlayers = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.animation.simple_attack"), enableSimpleAttackAnimation)
				.setDefaultValue(false)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.simple_attack.tooltip"))
				.setSaveConsumer(value -> enableSimpleAttackAnimation = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.animation.critical_freeze"), criticalFreeze)
				.setDefaultValue(false)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.critical_freeze.tooltip"))
				.setSaveConsumer(value -> criticalFreeze = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.animation.critical_freeze.ticks"), criticalFreezeTicks, 1, 20)
				.setDefaultValue(2)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.critical_freeze.ticks.tooltip"))
				.setSaveConsumer(value -> criticalFreezeTicks = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.animation.elytra_landing"), elytraLandingAnimation)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.elytra_landing.tooltip"))
				.setSaveConsumer(value -> elytraLandingAnimation = value)
				.build());
		// Float settings are shown as integer percents: 1.7 becomes slider value 170, and saving
		// divides by 100 to give 1.7 again. A finer value such as 1.704 rounds to 170 and comes
		// back as 1.7 once the screen saves.
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.animation.landing_spring.strength"), Math.round(landingSpringStrength * 100.0F), 0, 300)
				.setDefaultValue(170)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.landing_spring.strength.tooltip"))
				.setSaveConsumer(value -> landingSpringStrength = value / 100.0F)
				.build());
		// Option labels come from the lowercased constant name, so STYLE_2 shows the key
		// config.vivid_move.run_style.style_2.
		animation.addEntry(builder.entryBuilder()
				.startEnumSelector(class_2561.method_43471("config.vivid_move.run_style"), RunStyle.class, runStyle)
				.setDefaultValue(RunStyle.STYLE_1)
				.setEnumNameProvider(value -> class_2561.method_43471("config.vivid_move.run_style." + value.name().toLowerCase(Locale.ROOT)))
				.setTooltip(class_2561.method_43471("config.vivid_move.run_style.tooltip"))
				.setSaveConsumer(value -> runStyle = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.animation.item_scaling"), itemAnimationScaling)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.item_scaling.tooltip"))
				.setSaveConsumer(value -> itemAnimationScaling = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.crouch_transition"), crouchTransition)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.crouch_transition.tooltip"))
				.setSaveConsumer(value -> crouchTransition = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.crouch_transition.ticks"), crouchTransitionTicks, 1, 12)
				.setDefaultValue(5)
				.setTooltip(class_2561.method_43471("config.vivid_move.crouch_transition.ticks.tooltip"))
				.setSaveConsumer(value -> crouchTransitionTicks = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.animation.fade_in_extra_ticks"), animationFadeInExtraTicks, 0, 10)
				.setDefaultValue(1)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.fade_in_extra_ticks.tooltip"))
				.setSaveConsumer(value -> animationFadeInExtraTicks = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.animation.fade_out_extra_ticks"), animationFadeOutExtraTicks, 0, 10)
				.setDefaultValue(1)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.fade_out_extra_ticks.tooltip"))
				.setSaveConsumer(value -> animationFadeOutExtraTicks = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.run_inertia"), runInertia)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.run_inertia.tooltip"))
				.setSaveConsumer(value -> runInertia = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.run_inertia.strength"), Math.round(runInertiaStrength * 100.0F), 0, 200)
				.setDefaultValue(60)
				.setTooltip(class_2561.method_43471("config.vivid_move.run_inertia.strength.tooltip"))
				.setSaveConsumer(value -> runInertiaStrength = value / 100.0F)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.running_tilt"), runningTilt)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.running_tilt.tooltip"))
				.setSaveConsumer(value -> runningTilt = value)
				.build());
		// Degrees are rounded to whole numbers for the slider, so a stored 10.4 reads as 10 and
		// comes back as 10.0 once the screen saves.
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.running_tilt.max_degrees"), Math.round(runningTiltMaxDegrees), 0, 30)
				.setDefaultValue(10)
				.setTooltip(class_2561.method_43471("config.vivid_move.running_tilt.max_degrees.tooltip"))
				.setSaveConsumer(value -> runningTiltMaxDegrees = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.walk_inertia"), walkInertia)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.walk_inertia.tooltip"))
				.setSaveConsumer(value -> walkInertia = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.walk_inertia.strength"), Math.round(walkInertiaStrength * 100.0F), 0, 200)
				.setDefaultValue(45)
				.setTooltip(class_2561.method_43471("config.vivid_move.walk_inertia.strength.tooltip"))
				.setSaveConsumer(value -> walkInertiaStrength = value / 100.0F)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.run_jump"), runJumpOptimization)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.run_jump.tooltip"))
				.setSaveConsumer(value -> runJumpOptimization = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.run_jump.window"), runJumpWindowTicks, 2, 60)
				.setDefaultValue(12)
				.setTooltip(class_2561.method_43471("config.vivid_move.run_jump.window.tooltip"))
				.setSaveConsumer(value -> runJumpWindowTicks = value)
				.build());
		// The range 1..60 in hundredths matches the 0.01..0.6 clamp in load().
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.run_jump.speed"), Math.round(runJumpPlaybackSpeed * 100.0F), 1, 60)
				.setDefaultValue(25)
				.setTooltip(class_2561.method_43471("config.vivid_move.run_jump.speed.tooltip"))
				.setSaveConsumer(value -> runJumpPlaybackSpeed = value / 100.0F)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startIntSlider(class_2561.method_43471("config.vivid_move.run_jump.leg_spread"), Math.round(runJumpLegSpreadDegrees), 0, 90)
				.setDefaultValue(10)
				.setTooltip(class_2561.method_43471("config.vivid_move.run_jump.leg_spread.tooltip"))
				.setSaveConsumer(value -> runJumpLegSpreadDegrees = value)
				.build());
		// Sorted string forms of every id from class_7923.field_41178.method_10235(), offered as
		// suggestions in both add dropdowns.
		List<String> availableItems = class_7923.field_41178.method_10235().stream().map(Object::toString).sorted().toList();
		String emptySelection = "";
		// Each dropdown adds at most one id per save. Its choice lands in this array and is
		// appended to the matching list by the saving runnable.
		String[] addFullBody = { emptySelection };
		String[] addHeadHands = { emptySelection };
		// Working copies of the sets as mutable lists. The list entries replace them on save, and
		// only afterwards does the runnable append the dropdown choice, so that choice is not
		// overwritten by the list's own save.
		AtomicReference<List<String>> nextFullBody = new AtomicReference<>(new ArrayList<>(disableFullBodyItems));
		AtomicReference<List<String>> nextHeadHands = new AtomicReference<>(new ArrayList<>(disableHeadAndHandsItems));
		animation.addEntry(builder.entryBuilder()
				.startStringDropdownMenu(class_2561.method_43471("config.vivid_move.animation.disable_full.add"), emptySelection)
				.setSelections(availableItems)
				.setSuggestionMode(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.disable_full.add.tooltip"))
				.setSaveConsumer(value -> addFullBody[0] = value)
				.build());
		// invalidItemId flags bad cells in the editor, and itemIds later drops those same entries,
		// so an invalid id typed here is not kept.
		animation.addEntry(builder.entryBuilder()
				.startStrList(class_2561.method_43471("config.vivid_move.animation.disable_full.list"), nextFullBody.get())
				.setDefaultValue(List.of())
				.setExpanded(true)
				.setDeleteButtonEnabled(true)
				.setCellErrorSupplier(RalteTixClientConfig::invalidItemId)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.disable_full.list.tooltip"))
				.setSaveConsumer(value -> nextFullBody.set(new ArrayList<>(value)))
				.build());
		animation.addEntry(builder.entryBuilder()
				.startStringDropdownMenu(class_2561.method_43471("config.vivid_move.animation.disable_head_hands.add"), emptySelection)
				.setSelections(availableItems)
				.setSuggestionMode(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.disable_head_hands.add.tooltip"))
				.setSaveConsumer(value -> addHeadHands[0] = value)
				.build());
		animation.addEntry(builder.entryBuilder()
				.startStrList(class_2561.method_43471("config.vivid_move.animation.disable_head_hands.list"), nextHeadHands.get())
				.setDefaultValue(List.of())
				.setExpanded(true)
				.setDeleteButtonEnabled(true)
				.setCellErrorSupplier(RalteTixClientConfig::invalidItemId)
				.setTooltip(class_2561.method_43471("config.vivid_move.animation.disable_head_hands.list.tooltip"))
				.setSaveConsumer(value -> nextHeadHands.set(new ArrayList<>(value)))
				.build());
		ConfigCategory idle = builder.getOrCreateCategory(class_2561.method_43471("config.vivid_move.idle"));
		idle.addEntry(builder.entryBuilder().startTextDescription(class_2561.method_43471("config.vivid_move.idle.description")).build());
		// The minimum and maximum sliders are independent, so a maximum below the minimum can be
		// chosen; the next load() raises the maximum to the minimum.
		idle.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.idle.minimum"), idleMinimumSeconds, 5, 120).setDefaultValue(15).setSaveConsumer(v -> idleMinimumSeconds = v).build());
		idle.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.idle.maximum"), idleMaximumSeconds, 5, 180).setDefaultValue(35).setSaveConsumer(v -> idleMaximumSeconds = v).build());
		ConfigCategory eyes = builder.getOrCreateCategory(class_2561.method_43471("config.vivid_move.eyes"));
		eyes.addEntry(builder.entryBuilder().startTextDescription(class_2561.method_43471("config.vivid_move.eyes.description")).build());
		eyes.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.eyes.enabled"), eyesEnabled)
				.setDefaultValue(false)
				.setTooltip(class_2561.method_43471("config.vivid_move.eyes.editor.tooltip"))
				.setSaveConsumer(value -> nextEyesEnabled[0] = value)
				.build());
		eyes.addEntry(builder.entryBuilder()
				.startEnumSelector(class_2561.method_43471("config.vivid_move.eyes.texture_read_mode"), EyeTextureReadMode.class, eyeTextureReadMode)
				.setDefaultValue(EyeTextureReadMode.AVERAGE)
				.setEnumNameProvider(value -> class_2561.method_43471("config.vivid_move.eyes.texture_read_mode." + value.name().toLowerCase(Locale.ROOT)))
				.setTooltip(class_2561.method_43471("config.vivid_move.eyes.texture_read_mode.tooltip"))
				.setSaveConsumer(value -> eyeTextureReadMode = value)
				.build());
		eyes.addEntry(builder.entryBuilder()
				.startEnumSelector(class_2561.method_43471("config.vivid_move.eyes.brightness"), EyeBrightnessMode.class, eyeBrightnessMode)
				.setDefaultValue(EyeBrightnessMode.OFF)
				.setEnumNameProvider(value -> class_2561.method_43471("config.vivid_move.eyes.brightness." + value.name().toLowerCase(Locale.ROOT)))
				.setTooltip(class_2561.method_43471("config.vivid_move.eyes.brightness.tooltip"))
				.setSaveConsumer(value -> eyeBrightnessMode = value)
				.build());
		// The sclera and pupil sliders write into nextSclera and nextPupil, not into the fields;
		// the saving runnable builds the regions from those arrays and clamps them.
		addRegionEntries(builder, eyes, "sclera", nextSclera);
		eyes.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.eyes.pupil_only_brightness"), eyePupilOnlyBrightness)
				.setDefaultValue(true)
				.setTooltip(class_2561.method_43471("config.vivid_move.eyes.pupil_only_brightness.tooltip"))
				.setSaveConsumer(v -> eyePupilOnlyBrightness = v)
				.build());
		addRegionEntries(builder, eyes, "pupil", nextPupil);
		eyes.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.eyes.horizontal"), Math.round(eyeHorizontal * 100.0F), 0, 200).setDefaultValue(72).setSaveConsumer(v -> eyeHorizontal = v / 100.0F).build());
		eyes.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.eyes.vertical"), Math.round(eyeVertical * 100.0F), 0, 200).setDefaultValue(55).setSaveConsumer(v -> eyeVertical = v / 100.0F).build());
		// The blink sliders allow 10..300 and 20..600 and are independent of each other; load()
		// lifts blinkMaxTicks to blinkMinTicks on the next start.
		eyes.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.eyes.blink_min"), blinkMinTicks, 10, 300).setDefaultValue(45).setSaveConsumer(v -> blinkMinTicks = v).build());
		eyes.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.eyes.blink_max"), blinkMaxTicks, 20, 600).setDefaultValue(165).setSaveConsumer(v -> blinkMaxTicks = v).build());
		eyes.addEntry(builder.entryBuilder().startTextDescription(class_2561.method_43471("config.vivid_move.eyes.pixel_editor_hint")).build());
		// Runs after every entry's save consumer, including those of the categories added below.
		// The buffered eye values and item lists are applied first and the lists are filtered
		// through itemIds. Then save() writes everything, and only afterwards is the combat change
		// passed to RalteTixClientCore.
		builder.setSavingRunnable(() -> {
			eyesEnabled = nextEyesEnabled[0];
			// clamped() keeps each region inside its bounds: x 6 with width 5 gives width 2.
			sclera = new EyeRegion(nextSclera[0], nextSclera[1], nextSclera[2], nextSclera[3]).clamped();
			pupil = new EyeRegion(nextPupil[0], nextPupil[1], nextPupil[2], nextPupil[3]).clamped();
			// A blank dropdown value adds nothing. A non-blank one is appended even if it is
			// already listed, and itemIds then removes the duplicate.
			if (!addFullBody[0].isBlank()) {
				nextFullBody.get().add(addFullBody[0]);
			}
			if (!addHeadHands[0].isBlank()) {
				nextHeadHands.get().add(addHeadHands[0]);
			}
			// itemIds also drops unknown ids, so a mistyped dropdown entry is discarded rather
			// than saved.
			disableFullBodyItems = itemIds(nextFullBody.get());
			disableHeadAndHandsItems = itemIds(nextHeadHands.get());
			save();
			if (nextServerCombat[0] != originalServerCombat) {
				RalteTixClientCore.updateServerCombat(nextServerCombat[0]);
			}
		});

		// The entries in this category and the blood category are added after setSavingRunnable,
		// but their save consumers still run on save, before the runnable.
		ConfigCategory visual = builder.getOrCreateCategory(class_2561.method_43471("config.vivid_move.visual"));
		visual.addEntry(builder.entryBuilder()
				.startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.sword_trail.transition_disable"), swordTrailTransitionDisable)
				.setDefaultValue(false)
				.setTooltip(class_2561.method_43471("config.vivid_move.visual.sword_trail.transition_disable.tooltip"))
				.setSaveConsumer(v -> swordTrailTransitionDisable = v)
				.build());
		visual.addEntry(builder.entryBuilder().startTextDescription(class_2561.method_43471("config.vivid_move.visual.description")).build());
		visual.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.sword_trail"), swordTrail).setDefaultValue(true).setTooltip(class_2561.method_43471("config.vivid_move.visual.sword_trail.tooltip")).setSaveConsumer(v -> swordTrail = v).build());
		visual.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.sword_trail.first_person"), firstPersonWeaponTrail).setDefaultValue(false).setTooltip(class_2561.method_43471("config.vivid_move.visual.sword_trail.first_person.tooltip")).setSaveConsumer(v -> firstPersonWeaponTrail = v).build());
		visual.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.visual.sword_trail.strength"), Math.round(swordTrailStrength * 100.0F), 0, 200).setDefaultValue(100).setTooltip(class_2561.method_43471("config.vivid_move.visual.sword_trail.strength.tooltip")).setSaveConsumer(v -> swordTrailStrength = v / 100.0F).build());
		visual.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.sword_trail.emissive"), swordTrailEmissive).setDefaultValue(false).setTooltip(class_2561.method_43471("config.vivid_move.visual.sword_trail.emissive.tooltip")).setSaveConsumer(v -> swordTrailEmissive = v).build());
		visual.addEntry(builder.entryBuilder().startEnumSelector(class_2561.method_43471("config.vivid_move.visual.sword_trail.space"), TrailSpace.class, swordTrailSpace).setDefaultValue(TrailSpace.WORLD).setEnumNameProvider(value -> class_2561.method_43471("config.vivid_move.visual.sword_trail.space." + value.name().toLowerCase(Locale.ROOT))).setTooltip(class_2561.method_43471("config.vivid_move.visual.sword_trail.space.tooltip")).setSaveConsumer(v -> swordTrailSpace = v).build());
		visual.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.projectile_render_delay"), projectileRenderDelay).setDefaultValue(true).setTooltip(class_2561.method_43471("config.vivid_move.visual.projectile_render_delay.tooltip")).setSaveConsumer(v -> projectileRenderDelay = v).build());
		visual.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.directional_death_tilt"), directionalDeathTilt).setDefaultValue(true).setTooltip(class_2561.method_43471("config.vivid_move.visual.directional_death_tilt.tooltip")).setSaveConsumer(v -> directionalDeathTilt = v).build());
		// addEffect adds a toggle and a 0..200 percent slider per effect under the visual key
		// prefix, for example config.vivid_move.visual.mining and
		// config.vivid_move.visual.mining.strength.
		addEffect(builder, visual, "mining", miningFeedback, miningFeedbackStrength, v -> miningFeedback = v, v -> miningFeedbackStrength = v);
		addEffect(builder, visual, "placement", vehiclePlacement, vehiclePlacementStrength, v -> vehiclePlacement = v, v -> vehiclePlacementStrength = v);
		addEffect(builder, visual, "stretch", motionStretch, motionStretchStrength, v -> motionStretch = v, v -> motionStretchStrength = v);
		addEffect(builder, visual, "boat_tilt", boatTilt, boatTiltStrength, v -> boatTilt = v, v -> boatTiltStrength = v);
		addEffect(builder, visual, "minecart_effects", minecartEffects, minecartEffectsStrength, v -> minecartEffects = v, v -> minecartEffectsStrength = v);
		addEffect(builder, visual, "teleport_effects", teleportEffects, teleportEffectsStrength, v -> teleportEffects = v, v -> teleportEffectsStrength = v);
		visual.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.riding_teleport_effects"), ridingTeleportEffects).setDefaultValue(true).setTooltip(class_2561.method_43471("config.vivid_move.visual.riding_teleport_effects.tooltip")).setSaveConsumer(v -> ridingTeleportEffects = v).build());
		visual.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.mob_teleport_effects"), mobTeleportEffects).setDefaultValue(true).setTooltip(class_2561.method_43471("config.vivid_move.visual.mob_teleport_effects.tooltip")).setSaveConsumer(v -> mobTeleportEffects = v).build());
		// Distance in hundredths: 0..400 maps to 0..4.0, the same range that load() clamps to, and
		// the default 50 is 0.5.
		visual.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.visual.player_teleport_minimum_distance"), Math.round(playerTeleportMinimumDistance * 100.0F), 0, 400).setDefaultValue(50).setTooltip(class_2561.method_43471("config.vivid_move.visual.player_teleport_minimum_distance.tooltip")).setSaveConsumer(v -> playerTeleportMinimumDistance = v / 100.0F).build());
		addEffect(builder, visual, "hit", hitFeedback, hitFeedbackStrength, v -> hitFeedback = v, v -> hitFeedbackStrength = v);
		visual.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.visual.knockback.strength"), Math.round(knockbackFeedbackStrength * 100.0F), 0, 200).setDefaultValue(100).setTooltip(class_2561.method_43471("config.vivid_move.visual.knockback.strength.tooltip")).setSaveConsumer(v -> knockbackFeedbackStrength = v / 100.0F).build());
		visual.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.hit_camera_tilt"), hitCameraTilt).setDefaultValue(true).setTooltip(class_2561.method_43471("config.vivid_move.visual.hit_camera_tilt.tooltip")).setSaveConsumer(v -> hitCameraTilt = v).build());
		visual.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471("config.vivid_move.visual.hit_camera_tilt.strength"), Math.round(hitCameraTiltStrength * 100.0F), 0, 300).setDefaultValue(150).setSaveConsumer(v -> hitCameraTiltStrength = v / 100.0F).build());
		addEffect(builder, visual, "impact_wave", impactWave, impactWaveStrength, v -> impactWave = v, v -> impactWaveStrength = v);
		addEffect(builder, visual, "elytra_fov", elytraSpeedFov, elytraSpeedFovStrength, v -> elytraSpeedFov = v, v -> elytraSpeedFovStrength = v);

		visual.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.visual.fishing_line"), fishingLineToRod).setDefaultValue(false).setTooltip(class_2561.method_43471("config.vivid_move.visual.fishing_line.tooltip")).setSaveConsumer(v -> fishingLineToRod = v).build());
		ConfigCategory blood = builder.getOrCreateCategory(class_2561.method_43471("config.vivid_move.blood"));
		blood.addEntry(builder.entryBuilder().startTextDescription(class_2561.method_43471("config.vivid_move.blood.description")).build());
		// Master switch behind the blood getters. Its sub-toggles below stay editable and keep
		// their own values while it is off.
		blood.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471("config.vivid_move.blood.master"), bloodVisuals).setDefaultValue(false).setTooltip(class_2561.method_43471("config.vivid_move.blood.master.tooltip")).setSaveConsumer(v -> bloodVisuals = v).build());
		addBloodEffect(builder, blood, "body", bodyBlood, bodyBloodStrength, v -> bodyBlood = v, v -> bodyBloodStrength = v);
		addBloodEffect(builder, blood, "armor", armorBlood, armorBloodStrength, v -> armorBlood = v, v -> armorBloodStrength = v);
		addBloodEffect(builder, blood, "entity", entityBlood, entityBloodStrength, v -> entityBlood = v, v -> entityBloodStrength = v);
		addBloodEffect(builder, blood, "item", itemBlood, itemBloodStrength, v -> itemBlood = v, v -> itemBloodStrength = v);
		addBloodEffect(builder, blood, "armor_breaking", armorBreaking, armorBreakingStrength, v -> armorBreaking = v, v -> armorBreakingStrength = v);
		return builder.build();
	}

	/**
	 * Every effect routed here has true and 1.0 as its Data defaults, which match the toggle
	 * default of true and the slider default of 100 used for all of them.
	 */
	private static void addEffect(ConfigBuilder builder, ConfigCategory category, String name, boolean enabled, float strength, Consumer<Boolean> enabledSave, Consumer<Float> strengthSave) {
		String key = "config.vivid_move.visual." + name;
		category.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471(key), enabled).setDefaultValue(true).setTooltip(class_2561.method_43471(key + ".tooltip")).setSaveConsumer(enabledSave).build());
		// Percent slider: strength 1.25 shows as 125 and is handed back to strengthSave as 1.25.
		category.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471(key + ".strength"), Math.round(strength * 100.0F), 0, 200).setDefaultValue(100).setTooltip(class_2561.method_43471("config.vivid_move.visual.strength.tooltip")).setSaveConsumer(v -> strengthSave.accept(v / 100.0F)).build());
	}

	/**
	 * Same shape as addEffect, but under the config.vivid_move.blood prefix with its own shared
	 * strength tooltip; every caller's Data defaults are also true and 1.0.
	 */
	private static void addBloodEffect(ConfigBuilder builder, ConfigCategory category, String name, boolean enabled, float strength, Consumer<Boolean> enabledSave, Consumer<Float> strengthSave) {
		String key = "config.vivid_move.blood." + name;
		category.addEntry(builder.entryBuilder().startBooleanToggle(class_2561.method_43471(key), enabled).setDefaultValue(true).setTooltip(class_2561.method_43471(key + ".tooltip")).setSaveConsumer(enabledSave).build());
		category.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471(key + ".strength"), Math.round(strength * 100.0F), 0, 200).setDefaultValue(100).setTooltip(class_2561.method_43471("config.vivid_move.blood.strength.tooltip")).setSaveConsumer(v -> strengthSave.accept(v / 100.0F)).build());
	}

	/**
	 * Adds four sliders that write values[0..3] as x, y, width and height. Defaults depend on
	 * name: sclera gets 1, 3, 6, 2 and any other name gets 2, 3, 4, 2, matching the Data defaults
	 * for sclera and pupil. The sliders allow any combination in range, and clamping happens later
	 * in the saving runnable.
	 */
	private static void addRegionEntries(ConfigBuilder builder, ConfigCategory category, String name, int[] values) {
		String key = "config.vivid_move.eyes." + name + ".";
		category.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471(key + "x"), values[0], 0, 7).setDefaultValue(name.equals("sclera") ? 1 : 2).setSaveConsumer(v -> values[0] = v).build());
		category.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471(key + "y"), values[1], 0, 7).setDefaultValue(3).setSaveConsumer(v -> values[1] = v).build());
		category.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471(key + "width"), values[2], 1, 8).setDefaultValue(name.equals("sclera") ? 6 : 4).setSaveConsumer(v -> values[2] = v).build());
		category.addEntry(builder.entryBuilder().startIntSlider(class_2561.method_43471(key + "height"), values[3], 1, 8).setDefaultValue(2).setSaveConsumer(v -> values[3] = v).build());
	}

	/**
	 * Always returns true. It holds the class lock, so saves from load(), the screen, setEyes and
	 * the shutdown hook do not run at the same time.
	 */
	private static synchronized boolean save() {
		// Before Data is built, every item that TaczCompat.isGun accepts is merged into
		// disableFullBodyItems, so those ids are written to the file and stay there even if
		// TaczCompat later reports it is unavailable. LinkedHashSet keeps the existing order and
		// ignores ids already present.
		LinkedHashSet<String> excludedItems = new LinkedHashSet<>(disableFullBodyItems);
		if (TaczCompat.isAvailable()) {
			for (class_1792 item : class_7923.field_41178) {
				if (TaczCompat.isGun(item)) {
					excludedItems.add(class_7923.field_41178.method_10221(item).toString());
				}
			}
		}
		// Stored back as an unmodifiable view of the merged set before it is copied into Data.
		disableFullBodyItems = Collections.unmodifiableSet(excludedItems);
		// A fresh Data is filled from every static field and replaces the holder's object. Its
		// boxed fields are never null here, because they are filled from primitives.
		Data data = new Data();
		data.ikEnabled = ikEnabled;
		data.cameraSmooth = cameraSmooth;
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
		// Sets become new mutable lists because Data stores List<String> for the JSON file.
		data.disableFullBodyItems = new ArrayList<>(disableFullBodyItems);
		data.disableHeadAndHandsItems = new ArrayList<>(disableHeadAndHandsItems);
		// holder() registers with AutoConfig if needed, so save() also works when it is called
		// before load().
		ConfigHolder<Data> holder = holder();
		holder.setConfig(data);
		holder.save();
		// Bumped only after the holder's save call has returned.
		settingsRevision++;
		return true;
	}

	private static ConfigHolder<Data> holder() {
		if (configHolder == null) {
			configHolder = AutoConfig.register(Data.class, GsonConfigSerializer::new);
		}
		return configHolder;
	}

	/**
	 * Guarded by shutdownHookRegistered, so the JVM gets one hook however often load() runs. The
	 * hook thread calls save(), which writes the current fields at exit.
	 */
	private static synchronized void registerShutdownHook() {
		if (shutdownHookRegistered) {
			return;
		}
		shutdownHookRegistered = true;
		Runtime.getRuntime().addShutdownHook(new Thread(RalteTixClientConfig::save, "Vivid Move client config save"));
	}

	/**
	 * Rectangle on an 8 by 8 grid, stored as given; load(), setEyes and the screen each call
	 * clamped() before storing one.
	 */
	@Environment(EnvType.CLIENT)
	public record EyeRegion(int x, int y, int width, int height) {
		/**
		 * x and y are forced into 0..7, then width and height into 1..(8 minus the clamped x or
		 * y), so the rectangle never passes 8. Example: (7, 2, 5, 0) becomes (7, 2, 1, 1), and
		 * (-3, 3, 10, 2) becomes (0, 3, 8, 2).
		 */
		public EyeRegion clamped() {
			int cx = Math.max(0, Math.min(7, x));
			int cy = Math.max(0, Math.min(7, y));
			return new EyeRegion(cx, cy, Math.max(1, Math.min(8 - cx, width)), Math.max(1, Math.min(8 - cy, height)));
		}
	}

	/**
	 * Constant names serve as the JSON values and, lowercased, as key suffixes such as
	 * config.vivid_move.run_style.style_1, so renaming a constant changes both.
	 */
	@Environment(EnvType.CLIENT)
	public enum RunStyle {
		STYLE_1,
		STYLE_2
	}

	/**
	 * Lowercased names form the selector keys, for example
	 * config.vivid_move.eyes.texture_read_mode.average; the name is also the stored JSON value.
	 */
	@Environment(EnvType.CLIENT)
	public enum EyeTextureReadMode {
		AVERAGE,
		CENTER,
		DOMINANT
	}

	/**
	 * Lowercased names form the selector keys, for example
	 * config.vivid_move.eyes.brightness.positive_effects; load() maps a null value to OFF.
	 */
	@Environment(EnvType.CLIENT)
	public enum EyeBrightnessMode {
		OFF,
		POSITIVE_EFFECTS,
		ALWAYS
	}

	/**
	 * Lowercased names form the selector keys, for example
	 * config.vivid_move.visual.sword_trail.space.world.
	 */
	@Environment(EnvType.CLIENT)
	public enum TrailSpace {
		WORLD,
		PLAYER
	}

	/**
	 * Each overload unboxes a Data field that may be null and returns fallback for null; a Float
	 * NaN passes through unchanged.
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
	 * Null becomes 1.0 via value(). Non-finite values also become 1.0, because Math.min and
	 * Math.max would otherwise pass NaN through. Finite values clamp to 0..2, so 2.5 gives 2.0 and
	 * -1 gives 0.0.
	 */
	private static float strength(Float value) {
		float strength = value(value, 1.0F);
		return Float.isFinite(strength) ? Math.max(0.0F, Math.min(2.0F, strength)) : 1.0F;
	}

	/**
	 * A null list gives an empty set. Valid ids are kept in first-seen order without duplicates,
	 * and the returned set is unmodifiable.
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
	 * Used both as the list cell validator and as the filter in itemIds. An empty Optional means
	 * class_2960.method_12829 returned a non-null id that class_7923.field_41178.method_10250
	 * accepts. A null id or a rejected one yields the config.vivid_move.animation.invalid_item
	 * message.
	 */
	private static Optional<class_2561> invalidItemId(String value) {
		class_2960 id = class_2960.method_12829(value);
		return id != null && class_7923.field_41178.method_10250(id)
				? Optional.empty()
				: Optional.of(class_2561.method_43471("config.vivid_move.animation.invalid_item"));
	}

	/**
	 * Returns false for a null stack or one whose method_7960() is true. Otherwise it checks for
	 * an exact match of the id string of stack.method_7909(), so stored ids must use that same
	 * toString form.
	 */
	private static boolean matchesConfiguredItem(Set<String> ids, class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			return false;
		}
		return ids.contains(class_7923.field_41178.method_10221(stack.method_7909()).toString());
	}

	/**
	 * AutoConfig-persisted mirror of the static fields, saved under the name vivid_move-client.
	 * The fields are boxed so that a null read from the file can be detected and replaced in
	 * load(); the initializers are the values a new file starts with.
	 */
	@Config(name = "vivid_move-client")
	@Environment(EnvType.CLIENT)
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
		/**
		 * Stored here without clamping; load() clamps both regions when it copies them into the
		 * static fields.
		 */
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
		public Float playerTeleportMinimumDistance = 0.50F;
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
		 * Plain string lists for JSON; load() turns them into validated sets with itemIds.
		 */
		public List<String> disableFullBodyItems = new ArrayList<>();
		public List<String> disableHeadAndHandsItems = new ArrayList<>();
	}
}
