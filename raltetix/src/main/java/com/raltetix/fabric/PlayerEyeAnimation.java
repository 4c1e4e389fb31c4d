/*
 * Keeps per-player eye animation state on the client, keyed by player UUID, and turns it into
 * values for drawing. tick advances that state: it creates an entry the first time a player is
 * seen and eases head droop for every listed player. For enabled players within 30 blocks it also
 * steps blinks, aim-driven lid closure, pupil contraction from damage, light changes and falling,
 * vertical look, gaze targets and low-health effects. sample reads the same state, together with
 * head yaw and free look, to build a Sample, and creates an entry if none exists. Every 200 ticks,
 * entries not refreshed by the current tick are dropped, and reset clears them all.
 */
package com.raltetix.fabric;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class PlayerEyeAnimation {
    /**
     * Shared by tick, sample and headDroop; sample can add an entry for a player that tick has not
     * yet processed.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Random RANDOM = new Random();

    private PlayerEyeAnimation() {
    }

    public static void reset() {
        STATES.clear();
    }

    public static void tick(Iterable<? extends AbstractClientPlayer> players) {
        Minecraft client = Minecraft.getInstance();
        // Game time is the blink clock and the marker for eviction; with no level loaded it stays
        // at 0.
        long now = client.level == null ? 0L : client.level.getGameTime();

        for (AbstractClientPlayer player : players) {
            PlayerEyeSettingsClient.Settings settings = PlayerEyeSettingsClient.forPlayer(player);
            // The first blink is scheduled between blinkMinTicks and blinkMaxTicks after the
            // current tick.
            State state = STATES.computeIfAbsent(
                    player.getUUID(),
                    id -> new State(nextBlink(now, settings))
            );
            state.lastSeenTick = now;
            // The divisor is at least 1, so a zero max health cannot divide by zero; for example,
            // 3 of 20 health gives 0.15, which is below 0.18 and counts as low health.
            float health = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
            boolean lowHealth = health < 0.18F;
            // A squared horizontal speed under 0.0004 means less than 0.02 blocks per tick.
            boolean motionless = player.onGround()
                    && player.getDeltaMovement().horizontalDistanceSqr() < 0.0004
                    && !player.isUsingItem();
            state.idleTicks = lowHealth && motionless ? state.idleTicks + 1 : 0;
            // Droop only starts after 20 consecutive low-health, motionless ticks; any other tick
            // resets the count to 0.
            float droopTarget = state.idleTicks >= 20 ? 1.0F : 0.0F;
            // Each tick closes 10% of the remaining gap, so from 0 the droop goes 0.1, then 0.19,
            // then 0.271.
            state.headDroop = state.headDroop + (droopTarget - state.headDroop) * 0.10F;

            // Droop is updated above this check, so it runs even for far or disabled players; the
            // local player always passes, and 900 is 30 blocks squared.
            boolean nearEnough = client.player == null
                    || player == client.player
                    || client.player.distanceToSqr(player) <= 900.0;
            if (!settings.enabled() || !nearEnough) {
                continue;
            }

            InteractionHand aimingHand = aimingHandForEyeClosure(player);
            HumanoidArm aimingArm = aimingHand == null ? null : actualArm(player, aimingHand);
            // The eye on the opposite side to the aiming arm closes: an aiming right arm closes
            // the left lid.
            float leftAimTarget = aimingArm == HumanoidArm.RIGHT ? 1.0F : 0.0F;
            float rightAimTarget = aimingArm == HumanoidArm.LEFT ? 1.0F : 0.0F;
            state.leftAimLid = approachLid(state.leftAimLid, leftAimTarget);
            state.rightAimLid = approachLid(state.rightAimLid, rightAimTarget);

            // A new blink only starts once the previous one has finished. It is set to 5 and
            // decremented in the same tick, so sample sees 4, 3, 2 and 1.
            if (now >= state.nextBlink && state.blinkTicks == 0) {
                state.blinkTicks = 5;

                int minimum = settings.blinkMinTicks();
                // Clamping maximum to at least minimum keeps the nextInt bound positive; with a
                // minimum of 60 and a maximum of 100, the next blink falls 60 to 100 ticks later.
                int maximum = Math.max(minimum, settings.blinkMaxTicks());

                state.nextBlink = now + minimum + (maximum == minimum ? 0 : RANDOM.nextInt(maximum - minimum + 1));
            }
            if (state.blinkTicks > 0) {
                state.blinkTicks--;
            }

            float targetDamage = player.hurtTime > 0 ? 0.48F : 0.0F;
            // While the player is hurt, contraction moves 38% of the way toward 0.48 each tick,
            // and it decays the same way afterwards.
            state.damageContraction += (targetDamage - state.damageContraction) * 0.38F;

            int light = player.level().getMaxLocalRawBrightness(player.blockPosition());
            // -1 marks an unset reference, so the first reading is only stored. After that, only a
            // change of 6 or more from the reference starts a pulse, and smaller drifts add up
            // until they reach 6.
            if (state.referenceLight < 0) {
                state.referenceLight = light;
            } else if (Math.abs(light - state.referenceLight) >= 6) {
                // Because of the decrement below, sample sees the values 5 down to 1, which map to
                // contraction from 0.30 down to 0.04.
                state.lightPulseTicks = 6;
                state.referenceLight = light;
            }
            if (state.lightPulseTicks > 0) {
                state.lightPulseTicks--;
            }

            float pitch = player.getXRot();
            // The first pitch seen only sets the baseline, so a new player does not register a
            // jump from 0.
            if (!state.pitchInitialized) {
                state.lastPitch = pitch;
                state.pitchInitialized = true;
            } else {
                float delta = pitch - state.lastPitch;
                // Only pitch changes of 5 degrees or more in one tick count; a 12 degree change
                // adds 0.5.
                if (Math.abs(delta) >= 5.0F) {
                    state.verticalLook = Mth.clamp(state.verticalLook + delta / 24.0F, -1.0F, 1.0F);
                }
                state.lastPitch = pitch;
            }
            // A 12% decay every tick pulls verticalLook back toward 0 after a quick look.
            state.verticalLook *= 0.88F;

            float headEyeVerticalTarget = RalteTixAnimations.headLimitEyeVertical(player);
            state.headLimitEyeVertical += (headEyeVerticalTarget - state.headLimitEyeVertical) * 0.24F;

            // At low health there is roughly a 1 in 9 chance each tick of a twitch between 0.18
            // and 0.38; otherwise the twitch loses 32% per tick.
            if (lowHealth && RANDOM.nextInt(9) == 0) {
                state.lowHealthTwitch = 0.18F + RANDOM.nextFloat() * 0.20F;
            } else {
                state.lowHealthTwitch *= 0.68F;
            }

            float lowLidTarget = lowHealth ? 0.18F : 0.0F;
            state.lowHealthLid += (lowLidTarget - state.lowHealthLid) * 0.16F;

            // Falling faster than 0.72 blocks per tick contracts the pupil toward 0.34.
            float fallTarget = player.getDeltaMovement().y < -0.72D ? 0.34F : 0.0F;
            state.fallContraction += (fallTarget - state.fallContraction) * 0.22F;

            // In light level 4 or lower, the sclera eases toward 8% larger.
            float scleraTarget = light <= 4 ? 1.08F : 1.0F;
            state.scleraScale += (scleraTarget - state.scleraScale) * 0.10F;

            updateGaze(player, state);
        }

        // Drops players that were not in this call's list, since lastSeenTick is set for every
        // listed player; while no level is loaded, now stays 0 and this runs on every call.
        if (now % 200L == 0L) {
            STATES.values().removeIf(state -> state.lastSeenTick != now);
        }
    }

    public static Sample sample(AbstractClientPlayer player) {
        PlayerEyeSettingsClient.Settings settings = PlayerEyeSettingsClient.forPlayer(player);
        long now = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
        State state = STATES.computeIfAbsent(player.getUUID(), id -> new State(nextBlink(now, settings)));

        // Blink ticks 4, 3, 2 and 1 map to half, full, full and half closure.
        float blink = switch (state.blinkTicks) {
            case 1, 4 -> 0.55F;
            case 2, 3 -> 1.0F;
            default -> 0.0F;
        };
        // Low-health lid closure plus any twitch is capped at 0.48.
        float distressLid = Math.min(0.48F, state.lowHealthLid + state.lowHealthTwitch);
        // Each lid takes whichever is strongest: the smoothed aim closure, the blink, or the
        // distress lid.
        float leftLid = Math.max(lidCurve(state.leftAimLid), Math.max(blink, distressLid));
        float rightLid = Math.max(lidCurve(state.rightAimLid), Math.max(blink, distressLid));
        if (player.isSleeping()) {
            leftLid = 1.0F;
            rightLid = 1.0F;
        }

        float lightContraction = switch (state.lightPulseTicks) {
            case 1 -> 0.04F;
            case 2 -> 0.10F;
            case 3 -> 0.17F;
            case 4 -> 0.24F;
            case 5 -> 0.30F;
            default -> 0.0F;
        };
        // Contractions add up and the result is floored at 0.32; for example, 1 - 0.30 - 0.48 -
        // 0.34 is negative and becomes 0.32.
        float pupilScale = Math.max(
                0.32F,
                1.0F - lightContraction - state.damageContraction - state.fallContraction
        );

        float renderedViewYaw = RalteTixAnimations.viewYaw(player, 1.0F);
        float renderedBodyYaw = RalteTixAnimations.effectiveRendererBodyYaw(player, 1.0F);
        // Head yaw relative to body yaw is wrapped to plus or minus 180, then divided by 55 and
        // negated; a 27.5 degree turn gives -0.5.
        float lookX = Mth.clamp(
                -Mth.wrapDegrees(renderedViewYaw - renderedBodyYaw) / 55.0F,
                -1.0F,
                1.0F
        );
        // A gaze target replaces the horizontal head-turn offset, but it is added on top of
        // verticalLook.
        float pupilX = state.hasGazeTarget ? state.gazeX : lookX;
        float pupilY = state.verticalLook + (state.hasGazeTarget ? state.gazeY : 0.0F);
        boolean aiming = isAiming(player);
        // Aiming and ambient idle centre the pupils before the head-limit and free-look offsets
        // are added.
        if (aiming || RalteTixAnimations.isAmbientIdleActive(player)) {
            pupilX = 0.0F;
            pupilY = 0.0F;
        }
        // Communicate neck-split play area through the rendered pupils, while
        // natural vertical looking remains proportional inside the eyes.
        pupilY += state.headLimitEyeVertical * 0.72F;
        // During first-person free look, the camera and the rendered head
        // diverge. Sclera remains anchored to the actual face while the pupils
        // follow the camera, making the iris view direction understandable.
        if (player == Minecraft.getInstance().player && FreeLookClient.active()) {
            pupilX -= FreeLookClient.yaw() / 50.0F;
            pupilY += FreeLookClient.pitch() / 50.0F;
        }

        // The renderer adds pupilX and pupilY to the pupil position in head pixels, so the
        // movement settings scale pixels of travel.
        return new Sample(
                leftLid,
                rightLid,
                pupilScale,
                pupilX * settings.horizontalMovement(),
                pupilY * settings.verticalMovement(),
                state.scleraScale
        );
    }

    /**
     * Unlike sample, this only reads the map and returns 0 for a player without state.
     */
    public static float headDroop(AbstractClientPlayer player) {
        State state = STATES.get(player.getUUID());
        return state == null ? 0.0F : state.headDroop;
    }

    private static InteractionHand actualHand(AbstractClientPlayer player, InteractionHand renderedHand) {
        return renderedHand;
    }

    /**
     * The main hand maps to the player's main arm, and the off hand maps to the other arm.
     */
    private static HumanoidArm actualArm(AbstractClientPlayer player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND
                ? player.getMainArm()
                : player.getMainArm().getOpposite();
    }

    /**
     * Checks run in this order: a bow in use, a spyglass in use, then a charged crossbow while
     * stationary, main hand before off hand. null means no eye closes for aiming.
     */
    private static InteractionHand aimingHandForEyeClosure(AbstractClientPlayer player) {
        if (player.isUsingItem() && player.getUseItem().getItem() instanceof BowItem) {
            return player.getUsedItemHand();
        }
        // A spyglass in use closes one eye.
        if (player.isUsingItem() && player.getUseItem().is(Items.SPYGLASS)) {
            return actualHand(player, player.getUsedItemHand());
        }
        // Charged crossbows are eligible while motionless, even before right-click.
        if (stationaryForChargedCrossbow(player)) {
            if (player.getMainHandItem().getItem() instanceof CrossbowItem
                    && CrossbowItem.isCharged(player.getMainHandItem())) {
                return InteractionHand.MAIN_HAND;
            }
            if (player.getOffhandItem().getItem() instanceof CrossbowItem
                    && CrossbowItem.isCharged(player.getOffhandItem())) {
                return InteractionHand.OFF_HAND;
            }
        }
        return null;
    }

    /**
     * Opening moves 0.34 per tick and closing moves 0.20, so a lid closes from 0 to 1 in 5 ticks
     * and reopens in 3 ticks, never overshooting.
     */
    private static float approachLid(float current, float target) {
        float speed = target > current ? 0.20F : 0.34F;
        return current < target
                ? Math.min(target, current + speed)
                : Math.max(target, current - speed);
    }

    /**
     * Smoothstep, 3x² - 2x³: 0.2 becomes 0.104, 0.5 stays 0.5, and 1 stays 1.
     */
    private static float lidCurve(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Only the local player gets gaze targets, from the entity under the crosshair or a block
     * being used or broken; other players ease toward centre.
     */
    private static void updateGaze(AbstractClientPlayer player, State state) {
        Minecraft client = Minecraft.getInstance();
        Vec3 target = null;
        if (player == client.player && client.hitResult instanceof EntityHitResult entityHit) {
            Entity entity = entityHit.getEntity();
            target = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        } else if (player == client.player
                && client.hitResult instanceof BlockHitResult blockHit
                && (
                client.options.keyUse.isDown()
                        || (client.gameMode != null && client.gameMode.isDestroying())
        )) {
            // Only blocks being used or broken become gaze targets, not every
            // block the player merely looks at.
            target = blockHit.getLocation();
        }

        state.hasGazeTarget = target != null;
        float targetX = 0.0F;
        float targetY = 0.0F;
        if (target != null) {
            Vec3 delta = target.subtract(player.getEyePosition());
            double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // The yaw uses atan2(-dx, dz) to match Minecraft's yaw convention, and pitch is
            // positive when looking down.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
            float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
            // Offsets are relative to head yaw and current pitch, at 45 degrees per unit
            // horizontally and 35 per unit vertically; for example, a target 17.5 degrees below
            // the current pitch gives 0.5.
            targetX = Mth.clamp(-Mth.wrapDegrees(targetYaw - player.yHeadRot) / 45.0F, -1.0F, 1.0F);
            targetY = Mth.clamp((targetPitch - player.getXRot()) / 35.0F, -1.0F, 1.0F);
        }
        // Easing 22% per tick also runs with no target, so the gaze drifts back to 0.
        state.gazeX += (targetX - state.gazeX) * 0.22F;
        state.gazeY += (targetY - state.gazeY) * 0.22F;
    }

    /**
     * Unlike aimingHandForEyeClosure, a charged crossbow counts here whether or not the player is
     * moving.
     */
    private static boolean isAiming(AbstractClientPlayer player) {
        if (player.isUsingItem()) {
            ItemUseAnimation pose = player.getUseItem().getUseAnimation();
            if (pose == ItemUseAnimation.BOW || pose == ItemUseAnimation.CROSSBOW) {
                return true;
            }
        }
        return player.getMainHandItem().getItem() instanceof CrossbowItem
                && CrossbowItem.isCharged(player.getMainHandItem())
                || player.getOffhandItem().getItem() instanceof CrossbowItem
                && CrossbowItem.isCharged(player.getOffhandItem());
    }

    /**
     * Uses the same speed threshold as the motionless check in tick, but ignores item use.
     */
    private static boolean stationaryForChargedCrossbow(AbstractClientPlayer player) {
        return player.onGround()
                && player.getDeltaMovement().horizontalDistanceSqr() < 0.0004;
    }

    /**
     * Lids run from 0 open to 1 closed; pupilScale and scleraScale multiply region sizes; pupilX
     * and pupilY are offsets in head pixels.
     */
    public record Sample(
            float leftLid,
            float rightLid,
            float pupilScale,
            float pupilX,
            float pupilY,
            float scleraScale
    ) {
    }

    /**
     * Holds one player's animation values between ticks; only tick writes them, and sample and
     * headDroop read them.
     */
    private static final class State {
        long lastSeenTick;
        /**
         * An absolute game time, not a countdown.
         */
        long nextBlink;
        int blinkTicks;
        float damageContraction;
        /**
         * -1 means no light reading has been taken yet.
         */
        int referenceLight = -1;
        int lightPulseTicks;
        boolean pitchInitialized;
        float lastPitch;
        float verticalLook;
        float lowHealthLid;
        float lowHealthTwitch;
        float fallContraction;
        float leftAimLid;
        float rightAimLid;
        float scleraScale = 1.0F;
        int idleTicks;
        float headDroop;
        float headLimitEyeVertical;
        boolean hasGazeTarget;
        float gazeX;
        float gazeY;

        State(long nextBlink) {
            this.nextBlink = nextBlink;
        }
    }

    /**
     * Uses the same min/max scheduling formula as the blink restart in tick.
     */
    private static long nextBlink(long now, PlayerEyeSettingsClient.Settings settings) {
        int minimum = settings.blinkMinTicks();
        int maximum = Math.max(minimum, settings.blinkMaxTicks());
        return now + minimum + (maximum == minimum ? 0 : RANDOM.nextInt(maximum - minimum + 1));
    }
}
