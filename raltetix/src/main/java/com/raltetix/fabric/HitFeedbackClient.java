/*
 * Client-side hit feedback: when an attack lands, start records a timed reaction for the target
 * entity, records a camera reaction if the local player attacked, and emits particles. tick
 * advances the client tick counter, expires reactions, and queues knockback reactions when an
 * entity's hurt time rises. Render hooks turn the active reactions into BoneDelta offsets. apply,
 * applyDetected and applyFinalModel add those offsets to model parts and record them so resetPose
 * or resetDetected can subtract the same amounts. The applyRoot variants instead move and squash a
 * whole PoseStack, and applyCamera layers tilt and mace or spear shakes onto the camera. All
 * timing uses animationTicks, which combines the tick counter with the partial tick.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.raltetix.RalteTixParticles;
import com.raltetix.combat.AttackType;
import com.raltetix.fabric.mixin.QuadrupedModelAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Never instantiated; every field is static and shared by the attack events, tick and the render
 * hooks.
 */
public final class HitFeedbackClient {
    /**
     * Lifetime of an attack reaction in seconds; elapsed ticks are divided by 20, so this is 13
     * ticks.
     */
    private static final float DURATION_SECONDS = 0.65F;
    /**
     * Lifetime of a knockback reaction, 10 ticks.
     */
    private static final float KNOCKBACK_DURATION_SECONDS = 0.50F;
    /**
     * Squash window for smashes, 7.2 ticks, so the squash ends while the bone motion still runs.
     */
    private static final float SMASH_SQUASH_DURATION_SECONDS = 0.36F;
    /**
     * Scales attack amplitude only in delta; detail uses its own 0.92 factor instead.
     */
    private static final float AMPLITUDE_MULTIPLIER = 1.28F;
    /**
     * Shrinks position offsets both when added to ModelPart coordinates and when translated on a
     * PoseStack, where they are also divided by 16 to turn model pixels into blocks.
     */
    private static final float POSITION_MULTIPLIER = 0.42F;
    /**
     * BoneDelta rotations are in degrees, while ModelPart rotations are in radians.
     */
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    /**
     * Active attack reaction per target entity id; a new hit replaces the entry and restarts its
     * timeline.
     */
    private static final Map<Integer, Reaction> REACTIONS = new HashMap<>();
    /**
     * Active knockback reaction per entity id, filled by tick and startBlocked.
     */
    private static final Map<Integer, KnockbackReaction> KNOCKBACK_REACTIONS = new HashMap<>();
    /**
     * Last velocity seen per living entity id; tick subtracts it from the current velocity to get
     * the impulse.
     */
    private static final Map<Integer, Vec3> PREVIOUS_VELOCITIES = new HashMap<>();
    /**
     * Last hurtTime seen per entity id; tick compares against it to spot a fresh hit.
     */
    private static final Map<Integer, Integer> PREVIOUS_HURT_TIMES = new HashMap<>();
    /**
     * Incremented once per tick; animationTicks adds the partial tick to it.
     */
    private static long clientAnimationTicks;
    /**
     * Set only for hits by the local player; applyCamera clears it after 12 ticks.
     */
    private static CameraReaction cameraReaction;
    /**
     * Starting far in the past makes the elapsed time exceed the 10-tick window, so there is no
     * shake until startMaceShake runs.
     */
    private static double maceShakeStartedAtTicks = -1_000.0;
    /**
     * Config strength capped at 2.
     */
    private static float maceShakeStrength;
    private static double spearShakeStartedAtTicks = -1_000.0;
    private static float spearShakeStrength;
    /**
     * Offsets added by apply, keyed by the body part; weak keys let parts of discarded models drop
     * out.
     */
    private static final Map<ModelPart, AppliedPose> APPLIED = new WeakHashMap<>();
    /**
     * Offsets added by applyDetected, keyed by the model object, with one entry per part that was
     * moved.
     */
    private static final Map<Object, List<DetectedPose>> DETECTED_APPLIED = new WeakHashMap<>();
    /**
     * Entity id per render state object, written by bindRenderState and read by applyFinalModel.
     */
    private static final Map<Object, Integer> RENDER_STATE_ENTITIES = Collections.synchronizedMap(new WeakHashMap<>());

    private HitFeedbackClient() {
    }

    /**
     * Does nothing when feedback is off, its strength is not positive, no level is loaded, or
     * either id fails to resolve to an entity.
     */
    public static void start(int attackerId, int targetId, AttackType type) {
        if (!RalteTixClientConfig.hitFeedback() || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        if (level == null) {
            return;
        }
        var attacker = level.getEntity(attackerId);
        var target = level.getEntity(targetId);
        if (attacker == null || target == null) {
            return;
        }
        // The speed multiplies the body reaction amplitude and becomes the camera strength; a
        // thrust is strongest at 1.75 and sweeps are 1.0.
        float speed = switch (type) {
            case THRUST -> 1.75F;
            case SMASH -> 1.50F;
            case UPPERCUT -> 1.25F;
            case SWEEP_LEFT, SWEEP_RIGHT -> 1.0F;
        };
        // Selects the full squash in applySmashSquash, factor 1.0 instead of 0.12; an attacker
        // that is not living is tested with an empty stack.
        boolean heavySmash = type == AttackType.SMASH && AnimationRuleSet.matches("mace",
            attacker instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY);
        REACTIONS.put(targetId, new Reaction(type, speed, animationTicks(), heavySmash));
        // The camera only reacts when this client's player is the attacker.
        if (minecraft.player != null && minecraft.player.getId() == attackerId) {
            cameraReaction = new CameraReaction(type, speed, animationTicks());
        }

        Vec3 forward = target.position().subtract(attacker.position()).normalize();
        // Horizontal perpendicular to forward; for example, a forward of (1,0,0) gives a right of
        // (0,0,1).
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 direction = switch (type) {
            case THRUST -> forward;
            // Mostly downward with a 0.20 horizontal share; a forward of (1,0,0) gives (0.2,-1,0),
            // which normalizes to about (0.196,-0.981,0).
            case SMASH -> new Vec3(forward.x * 0.20, -1.0, forward.z * 0.20).normalize();
            case UPPERCUT -> new Vec3(forward.x * 0.25, 1.0, forward.z * 0.25).normalize();
            case SWEEP_LEFT -> right.scale(-1.0);
            case SWEEP_RIGHT -> right;
        };
        Vec3 origin = target.getBoundingBox().getCenter();
        var random = level.getRandom();
        // Each of the 16 particles moves at 0.20 along the direction, plus gaussian jitter scaled
        // by 0.08.
        for (int i = 0; i < 16; i++) {
            spawn(origin, direction, 0.20, 0.08, RalteTixParticles.WHITE_SMALL, random);
        }
    }

    /**
     * Queues a fixed knockback with side 0.35 and strength 1.15, and spawns an impact wave on the
     * side facing the attacker.
     */
    public static void startBlocked(LivingEntity entity) {
        if (!RalteTixClientConfig.hitFeedback() || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F) {
            return;
        }
        KNOCKBACK_REACTIONS.put(entity.getId(), new KnockbackReaction(0.35F, 1.15F, animationTicks()));
        var source = entity.getLastDamageSource();
        Entity attacker = source == null ? null : source.getEntity();
        // Points from the attacker's center to the entity's center; with no attacker, it points
        // opposite the entity's look direction.
        Vec3 direction = attacker == null
            ? entity.getLookAngle().scale(-1.0)
            : entity.getBoundingBox().getCenter().subtract(attacker.getBoundingBox().getCenter());
        // A zero-length direction falls back to +Z so that normalize has something to work with.
        if (direction.lengthSqr() < 1.0E-6) {
            direction = new Vec3(0.0, 0.0, 1.0);
        }
        direction = direction.normalize();
        // The wave sits 0.48 blocks from the eye, back toward the attacker.
        ImpactWaveClient.spawn(entity.getEyePosition().add(direction.scale(-0.48)), direction, 0.82F, 0.52F);
    }

    /**
     * Restarts the 10-tick camera shake at the configured strength, capped at 2.
     */
    public static void startMaceShake() {
        if (!RalteTixClientConfig.hitFeedback() || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F) {
            return;
        }
        maceShakeStartedAtTicks = animationTicks();
        maceShakeStrength = Math.min(2.0F, RalteTixClientConfig.hitFeedbackStrength());
    }

    /**
     * Restarts the 7-tick spear camera shake at the configured strength, capped at 2.
     */
    public static void startSpearShake() {
        if (!RalteTixClientConfig.hitFeedback() || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F) {
            return;
        }
        spearShakeStartedAtTicks = animationTicks();
        spearShakeStrength = Math.min(2.0F, RalteTixClientConfig.hitFeedbackStrength());
    }

    /**
     * Unlike start, this needs no entities; only a position and a direction.
     */
    public static void spawnProjectileImpact(Vec3 origin, Vec3 direction) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!RalteTixClientConfig.hitFeedback()
            || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F
            || minecraft.level == null) {
            return;
        }
        // A zero-length direction falls back to straight up.
        Vec3 normalized = direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : direction.normalize();
        // The particle count scales with strength and is at least 1; for example, strength 0.5
        // gives 8 and strength 3 is capped at 2, giving 32.
        int particles = Math.max(1, Math.round(16.0F * Math.min(2.0F, RalteTixClientConfig.hitFeedbackStrength())));
        for (int i = 0; i < particles; i++) {
            spawn(origin, normalized, 0.20, 0.08, RalteTixParticles.WHITE_SMALL, minecraft.level.getRandom());
        }
    }

    /**
     * Uses the current level directly, so callers must already have checked that a level exists,
     * as both callers do.
     */
    private static void spawn(Vec3 origin, Vec3 direction, double speed, double spread,
            SimpleParticleType type, RandomSource random) {
        Vec3 jitter = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).scale(spread);
        Vec3 velocity = direction.scale(speed).add(jitter);
        Minecraft.getInstance().level.addParticle(type, origin.x, origin.y, origin.z,
            velocity.x, velocity.y, velocity.z);
    }

    /**
     * Each bone gets a share of the shared root offset (attack plus knockback at influence 0.82),
     * plus its own attack detail and knockback detail. The sum is added to the part and recorded
     * under body, so resetPose must run with the same body before the parts are posed again;
     * otherwise offsets pile up and the earlier record is overwritten.
     */
    public static void apply(int entityId, ModelPart body, ModelPart head, ModelPart leftArm,
            ModelPart rightArm, ModelPart leftLeg, ModelPart rightLeg) {
        BoneDelta root = add(delta(entityId, 0.82F), knockbackDelta(entityId, 0.82F));
        // The body takes 34% of the root position and 22% of its rotation. Limbs take negative
        // position shares, and legs take a negative rotation share, so they counter the root
        // motion.
        BoneDelta bodyDelta = add(add(scaled(root, 0.34F, 0.22F), detail(entityId, BoneRole.BODY)), knockbackDetail(entityId, BoneRole.BODY));
        BoneDelta headDelta = add(add(scaled(root, 0.05F, 0.24F), detail(entityId, BoneRole.HEAD)), knockbackDetail(entityId, BoneRole.HEAD));
        BoneDelta leftArmDelta = add(add(scaled(root, -0.10F, 0.30F), detail(entityId, BoneRole.LEFT_ARM)), knockbackDetail(entityId, BoneRole.LEFT_ARM));
        BoneDelta rightArmDelta = add(add(scaled(root, -0.10F, 0.30F), detail(entityId, BoneRole.RIGHT_ARM)), knockbackDetail(entityId, BoneRole.RIGHT_ARM));
        BoneDelta leftLegDelta = add(add(scaled(root, -0.12F, -0.16F), detail(entityId, BoneRole.LEFT_LEG)), knockbackDetail(entityId, BoneRole.LEFT_LEG));
        BoneDelta rightLegDelta = add(add(scaled(root, -0.12F, -0.16F), detail(entityId, BoneRole.RIGHT_LEG)), knockbackDetail(entityId, BoneRole.RIGHT_LEG));
        apply(body, bodyDelta);
        apply(head, headDelta);
        apply(leftArm, leftArmDelta);
        apply(rightArm, rightArmDelta);
        apply(leftLeg, leftLegDelta);
        apply(rightLeg, rightLegDelta);
        APPLIED.put(body, new AppliedPose(bodyDelta, headDelta, leftArmDelta, rightArmDelta, leftLegDelta, rightLegDelta));
    }

    /**
     * Front legs take the arm roles and hind legs take the leg roles.
     */
    public static void applyQuadruped(int entityId, ModelPart body, ModelPart head, ModelPart leftFrontLeg,
                                      ModelPart rightFrontLeg, ModelPart leftHindLeg, ModelPart rightHindLeg) {
        apply(entityId, body, head, leftFrontLeg, rightFrontLeg, leftHindLeg, rightHindLeg);
    }

    /**
     * Subtracts exactly what apply recorded for this body; without a record it is a no-op, so a
     * second call does nothing.
     */
    public static void resetPose(ModelPart body, ModelPart head, ModelPart leftArm, ModelPart rightArm,
            ModelPart leftLeg, ModelPart rightLeg) {
        AppliedPose applied = APPLIED.remove(body);
        if (applied == null) {
            return;
        }
        undo(body, applied.body);
        undo(head, applied.head);
        undo(leftArm, applied.leftArm);
        undo(rightArm, applied.rightArm);
        undo(leftLeg, applied.leftLeg);
        undo(rightLeg, applied.rightLeg);
    }

    /**
     * Roles come from ModelPartRoleResolver; models without resolvable detail are left untouched.
     */
    public static void applyDetected(int entityId, Object model) {
        ModelPartRoleResolver.Parts parts = ModelPartRoleResolver.resolve(model);
        if (!parts.hasDetail()) {
            return;
        }
        BoneDelta root = add(delta(entityId, 0.82F), knockbackDelta(entityId, 0.82F));
        List<DetectedPose> applied = new ArrayList<>();
        applyDetected(applied, parts.body(), add(add(scaled(root, 0.34F, 0.22F), detail(entityId, BoneRole.BODY)), knockbackDetail(entityId, BoneRole.BODY)));
        applyDetected(applied, parts.head(), add(add(scaled(root, 0.05F, 0.24F), detail(entityId, BoneRole.HEAD)), knockbackDetail(entityId, BoneRole.HEAD)));
        applyDetected(applied, parts.leftArm(), add(add(scaled(root, -0.10F, 0.30F), detail(entityId, BoneRole.LEFT_ARM)), knockbackDetail(entityId, BoneRole.LEFT_ARM)));
        applyDetected(applied, parts.rightArm(), add(add(scaled(root, -0.10F, 0.30F), detail(entityId, BoneRole.RIGHT_ARM)), knockbackDetail(entityId, BoneRole.RIGHT_ARM)));
        applyDetected(applied, parts.leftLeg(), add(add(scaled(root, -0.12F, -0.16F), detail(entityId, BoneRole.LEFT_LEG)), knockbackDetail(entityId, BoneRole.LEFT_LEG)));
        applyDetected(applied, parts.rightLeg(), add(add(scaled(root, -0.12F, -0.16F), detail(entityId, BoneRole.RIGHT_LEG)), knockbackDetail(entityId, BoneRole.RIGHT_LEG)));
        // Nothing is recorded when every role was null or already taken, so resetDetected has
        // nothing to undo.
        if (!applied.isEmpty()) {
            DETECTED_APPLIED.put(model, applied);
        }
    }

    public static void resetDetected(Object model) {
        List<DetectedPose> applied = DETECTED_APPLIED.remove(model);
        if (applied == null) {
            return;
        }
        for (DetectedPose pose : applied) {
            undo(pose.part, pose.delta);
        }
    }

    /**
     * Null render states are ignored.
     */
    public static void bindRenderState(Object renderState, int entityId) {
        if (renderState != null) {
            RENDER_STATE_ENTITIES.put(renderState, entityId);
        }
    }

    /**
     * Routes by model kind: humanoid parts, quadruped parts through the accessor, and role
     * detection for anything else.
     */
    public static void applyFinalModel(Object renderState, Object model) {
        Integer entityId = RENDER_STATE_ENTITIES.get(renderState);
        if (entityId == null || model == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Client player entities are skipped on this path.
        if (minecraft.level != null && minecraft.level.getEntity(entityId) instanceof AbstractClientPlayer) {
            return;
        }
        if (model instanceof HumanoidModel<?> humanoid) {
            apply(entityId, humanoid.body, humanoid.head, humanoid.leftArm, humanoid.rightArm,
                humanoid.leftLeg, humanoid.rightLeg);
        } else if (model instanceof QuadrupedModelAccessor quadruped) {
            applyQuadruped(entityId, quadruped.ralteTix$getBody(), quadruped.ralteTix$getHead(),
                quadruped.ralteTix$getLeftFrontLeg(), quadruped.ralteTix$getRightFrontLeg(),
                quadruped.ralteTix$getLeftHindLeg(), quadruped.ralteTix$getRightHindLeg());
        } else {
            applyDetected(entityId, model);
        }
    }

    // A part resolved for several roles is only moved once.
    private static void applyDetected(List<DetectedPose> applied, ModelPart part, BoneDelta delta) {
        if (part == null || applied.stream().anyMatch(value -> value.part == part)) {
            return;
        }
        apply(part, delta);
        applied.add(new DetectedPose(part, delta));
    }

    /**
     * Moves the whole pose by 72% of both the attack and knockback root offsets.
     */
    public static void applyWholeBody(int entityId, PoseStack poses) {
        applyRoot(entityId, poses, 0.72F);
    }

    /**
     * Returns early without a reaction, and takes the pivot from this entity's height without a
     * level lookup.
     */
    public static void applyWholeBody(Entity entity, PoseStack poses) {
        if (!REACTIONS.containsKey(entity.getId()) && !KNOCKBACK_REACTIONS.containsKey(entity.getId())) {
            return;
        }
        applyRoot(entity.getId(), poses, 0.72F, 0.72F,
            HitReactionTransform.bodyPivotY(poses, entity.getBbHeight()));
    }

    public static void applyGeneric(int entityId, PoseStack poses) {
        applyWholeBody(entityId, poses);
    }

    public static void applyRoot(int entityId, PoseStack poses, float influence) {
        applyRoot(entityId, poses, influence, influence);
    }

    /**
     * Uses a smaller whole-pose share because the bones carry detail of their own; influence 1
     * gives 0.48 of the attack and 0.35 of the knockback.
     */
    public static void applyDetailedRoot(int entityId, PoseStack poses, float influence) {
        applyRoot(entityId, poses, influence * 0.48F, influence * 0.35F);
    }

    /**
     * Takes the pivot height from the entity's bounding box; if the entity cannot be found, it
     * falls back to 1.501.
     */
    private static void applyRoot(int entityId, PoseStack poses, float attackInfluence,
                                  float knockbackInfluence) {
        if (!REACTIONS.containsKey(entityId) && !KNOCKBACK_REACTIONS.containsKey(entityId)) {
            return;
        }
        var level = Minecraft.getInstance().level;
        var entity = level == null ? null : level.getEntity(entityId);
        float pivotY = entity == null
            ? 1.501F : HitReactionTransform.bodyPivotY(poses, entity.getBbHeight());
        applyRoot(entityId, poses, attackInfluence, knockbackInfluence, pivotY);
    }

    /**
     * The order is squash, then translate, then rotate about the pivot. For example, a px of 5.8
     * moves 5.8*0.42/16, about 0.152 blocks, and py is negated to match the downward ModelPart y.
     */
    private static void applyRoot(int entityId, PoseStack poses, float attackInfluence,
                                  float knockbackInfluence, float pivotY) {
        if (!REACTIONS.containsKey(entityId) && !KNOCKBACK_REACTIONS.containsKey(entityId)) {
            return;
        }
        applySmashSquash(entityId, poses);
        BoneDelta root = add(delta(entityId, attackInfluence), knockbackDelta(entityId, knockbackInfluence));
        poses.translate(
            root.px * POSITION_MULTIPLIER / 16.0F,
            -root.py * POSITION_MULTIPLIER / 16.0F,
            root.pz * POSITION_MULTIPLIER / 16.0F);
        HitReactionTransform.rotate(poses, pivotY, root.rx, root.ry, root.rz);
    }

    /**
     * Applies only to smash reactions and only within the first 0.36 s.
     */
    private static void applySmashSquash(int entityId, PoseStack poses) {
        Reaction reaction = REACTIONS.get(entityId);
        if (reaction == null || reaction.type != AttackType.SMASH) {
            return;
        }
        float elapsed = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        if (elapsed < 0.0F || elapsed >= SMASH_SQUASH_DURATION_SECONDS) {
            return;
        }
        float progress = elapsed / SMASH_SQUASH_DURATION_SECONDS;
        float settle = 1.0F - progress;
        // A smoothstep of the remaining time, easing from 1 at the hit to 0 at the end of the
        // window.
        settle = settle * settle * (3.0F - 2.0F * settle);
        // A decaying wobble of 2.5 half-waves on top of settle, peaking at ±0.16.
        float impact = (float) Math.sin(progress * Math.PI * 2.5) * (1.0F - progress) * 0.16F;
        float amount = (settle + impact) * Math.min(2.0F, RalteTixClientConfig.hitFeedbackStrength());
        float mace = reaction.heavySmash ? 1.0F : 0.12F;
        // At the moment of impact with strength 1, a heavy smash scales by 1.42 horizontally and
        // 0.54 vertically, while a non-mace smash scales by only about 1.05 and 0.94. The 0.20
        // floor keeps the scale positive: at strength 2, the vertical value would be 0.08 and is
        // clamped to 0.20.
        float horizontal = Math.max(0.20F, 1.0F + 0.42F * amount * mace);
        float vertical = Math.max(0.20F, 1.0F - 0.46F * amount * mace);
        HitReactionTransform.squash(poses, horizontal, vertical);
    }

    /**
     * Returns the shared root offset and removes the reaction once it has expired. For example, a
     * thrust at progress 0 with influence 0.82 and strength 1 gives an amount of 0.82*1.75*1.28 =
     * 1.8368, so rx is about -58.8 degrees.
     */
    private static BoneDelta delta(int id, float influence) {
        Reaction reaction = REACTIONS.get(id);
        if (reaction == null) {
            return BoneDelta.ZERO;
        }
        float elapsed = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        if (elapsed >= DURATION_SECONDS) {
            REACTIONS.remove(id);
            return BoneDelta.ZERO;
        }
        float progress = elapsed / DURATION_SECONDS;
        float curve = reactionCurve(progress);
        float amount = curve * influence * reaction.speed * AMPLITUDE_MULTIPLIER
            * RalteTixClientConfig.hitFeedbackStrength();
        // Positions are in model pixels and rotations in degrees.
        return switch (reaction.type) {
            case THRUST -> new BoneDelta(0.0F, 0.8F * amount, 5.8F * amount, -32.0F * amount, 0.0F, 2.0F * amount);
            case SMASH -> new BoneDelta(0.0F, 3.6F * amount, -1.8F * amount, 38.0F * amount, -5.0F * amount, -3.0F * amount);
            case UPPERCUT -> new BoneDelta(1.2F * amount, -4.8F * amount, 1.0F * amount, -46.0F * amount, 10.0F * amount, 9.0F * amount);
            case SWEEP_LEFT -> new BoneDelta(-5.8F * amount, 0.0F, -1.5F * amount, 7.0F * amount, -55.0F * amount, -25.0F * amount);
            case SWEEP_RIGHT -> new BoneDelta(5.8F * amount, 0.0F, -1.5F * amount, 7.0F * amount, 55.0F * amount, 25.0F * amount);
        };
    }

    /**
     * When camera tilt is off, the mace and spear shakes are skipped too. The global strength is
     * clamped to the range 0 to 3.
     */
    public static void applyCamera(PoseStack poses, float partialTicks) {
        if (!RalteTixClientConfig.hitCameraTilt() || RalteTixClientConfig.hitCameraTiltStrength() <= 0.0F) {
            return;
        }
        float global = Math.clamp(RalteTixClientConfig.hitCameraTiltStrength(), 0.0F, 3.0F);
        CameraReaction reaction = cameraReaction;
        if (reaction != null) {
            // Measured in raw ticks, not seconds, so this tilt lasts 12 ticks.
            float elapsed = (float) (animationTicks() - reaction.startedAtTicks);
            if (elapsed >= 12.0F) {
                cameraReaction = null;
            } else {
                // Progress runs from 1 at the hit down to 0; the roll uses progress squared and
                // fades sooner. At 6 ticks, progress is 0.5, curve is 0.5 and the roll factor is
                // 0.25.
                float progress = Math.clamp(1.0F - elapsed / 12.0F, 0.0F, 1.0F);
                float curve = progress * progress * (3.0F - 2.0F * progress);
                float side = switch (reaction.type) {
                    case THRUST -> 0.0F;
                    case SMASH -> -0.3F;
                    case UPPERCUT -> 0.35F;
                    case SWEEP_LEFT -> -1.0F;
                    case SWEEP_RIGHT -> 1.0F;
                };
                float vertical = switch (reaction.type) {
                    case THRUST -> -0.75F;
                    case SMASH -> 1.0F;
                    case UPPERCUT -> -1.0F;
                    case SWEEP_LEFT, SWEEP_RIGHT -> 0.28F;
                };
                // For example, a thrust with speed 1.75 gives 1.225 before the global factor is
                // applied.
                float strength = Math.min(1.5F, reaction.strength * 0.70F) * global;
                poses.translate(-side * 0.028F * strength * curve, -vertical * 0.020F * strength * curve, -0.035F * strength * curve);
                poses.mulPose(Axis.YP.rotationDegrees(side * 1.8F * strength * curve));
                poses.mulPose(Axis.XP.rotationDegrees(vertical * 2.4F * strength * curve));
                poses.mulPose(Axis.ZP.rotationDegrees(side * 4.8F * strength * progress * progress));
            }
        }
        // Shakes run whether or not a camera reaction is active.
        applyMaceCameraShake(poses, global);
        applySpearCameraShake(poses, global);
    }

    /**
     * A ten-tick shake that fades quadratically; vertical uses cosine at 1.37 times the side
     * frequency, so the camera traces a looping path instead of a line.
     */
    private static void applyMaceCameraShake(PoseStack poses, float global) {
        float elapsed = (float) (animationTicks() - maceShakeStartedAtTicks);
        if (elapsed < 0.0F || elapsed >= 10.0F) {
            return;
        }
        float progress = 1.0F - elapsed / 10.0F;
        float curve = progress * progress;
        float phase = elapsed * 2.85F;
        float side = (float) Math.sin(phase) * curve * maceShakeStrength * global;
        float vertical = (float) Math.cos(phase * 1.37F) * curve * maceShakeStrength * global;
        poses.translate(side * 0.006F, vertical * 0.004F, -curve * 0.014F * maceShakeStrength * global);
        poses.mulPose(Axis.YP.rotationDegrees(side * 0.90F));
        poses.mulPose(Axis.XP.rotationDegrees(vertical * 1.25F));
        poses.mulPose(Axis.ZP.rotationDegrees(-side * 0.65F));
    }

    /**
     * A shorter and faster spear shake of 7 ticks with phase rate 3.65; the vertical sine is
     * offset by 0.8 rad.
     */
    private static void applySpearCameraShake(PoseStack poses, float global) {
        float elapsed = (float) (animationTicks() - spearShakeStartedAtTicks);
        if (elapsed < 0.0F || elapsed >= 7.0F) {
            return;
        }
        float progress = 1.0F - elapsed / 7.0F;
        float curve = progress * progress;
        float phase = elapsed * 3.65F;
        float side = (float) Math.sin(phase) * curve * spearShakeStrength * global;
        float vertical = (float) Math.sin(phase * 1.43F + 0.8F) * curve * spearShakeStrength * global;
        poses.translate(side * 0.0035F, vertical * 0.0025F, -curve * 0.010F * spearShakeStrength * global);
        poses.mulPose(Axis.YP.rotationDegrees(side * 0.52F));
        poses.mulPose(Axis.XP.rotationDegrees(vertical * 0.72F));
        poses.mulPose(Axis.ZP.rotationDegrees(-side * 0.38F));
    }

    /**
     * Adds scaled pixels to the part's position and converted radians to its rotation.
     */
    private static void apply(ModelPart part, BoneDelta delta) {
        part.x += delta.px * POSITION_MULTIPLIER;
        part.y += delta.py * POSITION_MULTIPLIER;
        part.z += delta.pz * POSITION_MULTIPLIER;
        part.xRot += delta.rx * DEG_TO_RAD;
        part.yRot += delta.ry * DEG_TO_RAD;
        part.zRot += delta.rz * DEG_TO_RAD;
    }

    /**
     * The inverse of apply, given the same delta.
     */
    private static void undo(ModelPart part, BoneDelta delta) {
        part.x -= delta.px * POSITION_MULTIPLIER;
        part.y -= delta.py * POSITION_MULTIPLIER;
        part.z -= delta.pz * POSITION_MULTIPLIER;
        part.xRot -= delta.rx * DEG_TO_RAD;
        part.yRot -= delta.ry * DEG_TO_RAD;
        part.zRot -= delta.rz * DEG_TO_RAD;
    }

    /**
     * Uses the knockback strength setting rather than the hit strength, removes expired entries,
     * and flips yaw, roll and x by the sign of side.
     */
    private static BoneDelta knockbackDelta(int id, float influence) {
        KnockbackReaction reaction = KNOCKBACK_REACTIONS.get(id);
        if (reaction == null) {
            return BoneDelta.ZERO;
        }
        float elapsed = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        if (elapsed >= KNOCKBACK_DURATION_SECONDS) {
            KNOCKBACK_REACTIONS.remove(id);
            return BoneDelta.ZERO;
        }
        float progress = elapsed / KNOCKBACK_DURATION_SECONDS;
        float curve = reactionCurve(progress);
        float amount = curve * influence * reaction.strength * RalteTixClientConfig.knockbackFeedbackStrength();
        return new BoneDelta(reaction.side * 5.2F * amount, 0.0F, -2.8F * amount,
            21.0F * amount, reaction.side * 44.0F * amount, reaction.side * 18.0F * amount);
    }

    /**
     * Unlike knockbackDelta, it returns zero after expiry without removing the entry. Several
     * terms mix a fixed part with a side-dependent part; for example, left arm rx is (17 + 6*side)
     * times amount.
     */
    private static BoneDelta knockbackDetail(int id, BoneRole bone) {
        KnockbackReaction reaction = KNOCKBACK_REACTIONS.get(id);
        if (reaction == null) {
            return BoneDelta.ZERO;
        }
        float elapsed = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        if (elapsed < 0.0F || elapsed >= KNOCKBACK_DURATION_SECONDS) {
            return BoneDelta.ZERO;
        }
        float progress = elapsed / KNOCKBACK_DURATION_SECONDS;
        float amount = reactionCurve(progress) * reaction.strength
            * RalteTixClientConfig.knockbackFeedbackStrength() * boneResponse(bone);
        float side = reaction.side;
        return switch (bone) {
            case LEFT_ARM -> new BoneDelta(-0.48F * amount, 0.28F * amount, side * 0.34F * amount,
                (17.0F + side * 6.0F) * amount, -side * 24.0F * amount, (-19.0F - side * 7.0F) * amount);
            case RIGHT_ARM -> new BoneDelta(0.44F * amount, -0.20F * amount, -side * 0.30F * amount,
                (-13.0F + side * 5.0F) * amount, side * 21.0F * amount, (17.0F - side * 6.0F) * amount);
            case LEFT_LEG -> new BoneDelta(-0.24F * amount, -0.10F * amount, -0.28F * amount,
                (-12.0F - side * 4.0F) * amount, side * 8.0F * amount, -7.0F * amount);
            case RIGHT_LEG -> new BoneDelta(0.20F * amount, 0.12F * amount, 0.25F * amount,
                (14.0F - side * 4.0F) * amount, -side * 9.0F * amount, 8.0F * amount);
            case HEAD -> new BoneDelta(-side * 0.24F * amount, -0.18F * amount, -0.36F * amount,
                -16.0F * amount, -side * 18.0F * amount, -side * 11.0F * amount);
            case BODY -> new BoneDelta(side * 0.30F * amount, 0.12F * amount, 0.42F * amount,
                7.0F * amount, side * 8.0F * amount, side * 5.0F * amount);
        };
    }

    /**
     * Per-bone attack detail scaled by speed, 0.92, strength and boneResponse. Thrust and smash
     * use their own tables, and the rest share limbDetail.
     */
    private static BoneDelta detail(int id, BoneRole bone) {
        Reaction reaction = REACTIONS.get(id);
        if (reaction == null) {
            return BoneDelta.ZERO;
        }
        float elapsed = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        if (elapsed < 0.0F || elapsed >= DURATION_SECONDS) {
            return BoneDelta.ZERO;
        }
        float progress = elapsed / DURATION_SECONDS;
        float curve = reactionCurve(progress) * reaction.speed * 0.92F * RalteTixClientConfig.hitFeedbackStrength()
            * boneResponse(bone);
        return switch (reaction.type) {
            case THRUST -> switch (bone) {
                case BODY -> new BoneDelta(0.0F, 0.10F * curve, 1.0F * curve, -14.0F * curve, 0.0F, 0.0F);
                case HEAD -> new BoneDelta(0.0F, 0.15F * curve, -0.55F * curve, 29.0F * curve, 0.0F, 0.0F);
                case LEFT_ARM -> new BoneDelta(-0.3F * curve, -0.15F * curve, 0.65F * curve, 17.0F * curve, -11.0F * curve, -8.0F * curve);
                case RIGHT_ARM -> new BoneDelta(0.24F * curve, 0.18F * curve, 0.85F * curve, 12.0F * curve, 13.0F * curve, 7.0F * curve);
                case LEFT_LEG -> new BoneDelta(-0.15F * curve, 0.0F, -0.45F * curve, -8.0F * curve, 4.0F * curve, -3.0F * curve);
                case RIGHT_LEG -> new BoneDelta(0.12F * curve, 0.08F * curve, -0.28F * curve, -13.0F * curve, -4.0F * curve, 3.0F * curve);
            };
            case SMASH -> switch (bone) {
                case BODY -> new BoneDelta(0.0F, 1.4F * curve, 0.35F * curve, 8.0F * curve, 0.0F, 0.0F);
                case HEAD -> new BoneDelta(0.0F, 0.65F * curve, -0.35F * curve, 32.0F * curve, -2.0F * curve, 0.0F);
                case LEFT_ARM -> new BoneDelta(-0.45F * curve, 0.55F * curve, 0.25F * curve, 19.0F * curve, -8.0F * curve, -13.0F * curve);
                case RIGHT_ARM -> new BoneDelta(0.35F * curve, 0.30F * curve, -0.20F * curve, 25.0F * curve, 9.0F * curve, 11.0F * curve);
                case LEFT_LEG -> new BoneDelta(-0.22F * curve, 0.30F * curve, 0.18F * curve, -12.0F * curve, 5.0F * curve, -4.0F * curve);
                case RIGHT_LEG -> new BoneDelta(0.18F * curve, 0.12F * curve, -0.16F * curve, -7.0F * curve, -5.0F * curve, 5.0F * curve);
            };
            // An uppercut uses side -1 with full vertical; sweeps use a quarter of the vertical,
            // with side mirrored between left and right.
            case UPPERCUT -> limbDetail(bone, curve, -1.0F, 1.0F);
            case SWEEP_LEFT -> limbDetail(bone, curve, -1.0F, 0.25F);
            case SWEEP_RIGHT -> limbDetail(bone, curve, 1.0F, 0.25F);
        };
    }

    /**
     * Side mirrors sideways position, yaw and roll; vertical scales and signs the up-down terms
     * and the body and head pitch.
     */
    private static BoneDelta limbDetail(BoneRole bone, float curve, float side, float vertical) {
        return switch (bone) {
            case BODY -> new BoneDelta(side * 0.35F * curve, -vertical * 0.25F * curve, 0.15F * curve, -vertical * 7.0F * curve, side * 7.0F * curve, side * 4.0F * curve);
            case HEAD -> new BoneDelta(-side * 0.16F * curve, vertical * 0.18F * curve, -0.2F * curve, vertical * 13.0F * curve, -side * 15.0F * curve, -side * 9.0F * curve);
            case LEFT_ARM -> new BoneDelta(-0.42F * curve, vertical * 0.32F * curve, side * 0.28F * curve, 16.0F * curve, -side * 13.0F * curve, -18.0F * curve);
            case RIGHT_ARM -> new BoneDelta(0.31F * curve, -vertical * 0.18F * curve, -side * 0.34F * curve, -11.0F * curve, side * 18.0F * curve, 15.0F * curve);
            case LEFT_LEG -> new BoneDelta(-0.20F * curve, vertical * 0.14F * curve, -0.18F * curve, -9.0F * curve, side * 6.0F * curve, -5.0F * curve);
            case RIGHT_LEG -> new BoneDelta(0.16F * curve, -vertical * 0.10F * curve, 0.24F * curve, 12.0F * curve, -side * 7.0F * curve, 6.0F * curve);
        };
    }

    /**
     * Legs react most at 1.9 and the body least at 1.18.
     */
    private static float boneResponse(BoneRole bone) {
        return switch (bone) {
            case LEFT_ARM, RIGHT_ARM -> 1.75F;
            case LEFT_LEG, RIGHT_LEG -> 1.9F;
            case HEAD -> 1.35F;
            case BODY -> 1.18F;
        };
    }

    private static BoneDelta add(BoneDelta first, BoneDelta second) {
        return new BoneDelta(first.px + second.px, first.py + second.py, first.pz + second.pz,
            first.rx + second.rx, first.ry + second.ry, first.rz + second.rz);
    }

    private static BoneDelta combine(BoneDelta base, BoneDelta addition, float factor) {
        return new BoneDelta(
            base.px + addition.px * factor, base.py + addition.py * factor, base.pz + addition.pz * factor,
            base.rx + addition.rx * factor, base.ry + addition.ry * factor, base.rz + addition.rz * factor);
    }

    private static BoneDelta rotationOnly(BoneDelta source, float factor) {
        return new BoneDelta(0.0F, 0.0F, 0.0F, source.rx * factor, source.ry * factor, source.rz * factor);
    }

    /**
     * Applies separate factors to position and rotation; apply and applyDetected use this to share
     * out the root offset.
     */
    private static BoneDelta scaled(BoneDelta source, float positionFactor, float rotationFactor) {
        return new BoneDelta(source.px * positionFactor, source.py * positionFactor, source.pz * positionFactor,
            source.rx * rotationFactor, source.ry * rotationFactor, source.rz * rotationFactor);
    }

    private static BoneDelta counterRotation(BoneDelta source, float factor) {
        return new BoneDelta(0.0F, 0.0F, 0.0F, -source.rx * factor, -source.ry * factor, -source.rz * factor);
    }

    // Full kick that eases out, then a small overshoot in the opposite direction.
    private static float reactionCurve(float progress) {
        if (progress < 0.42F) {
            float phase = progress / 0.42F;
            return (float) Math.cos(phase * Math.PI * 0.5);
        }
        float phase = (progress - 0.42F) / 0.58F;
        return -0.20F * (float) Math.sin(phase * Math.PI);
    }

    /**
     * The counter goes up first so that expiry checks and new reactions use the current tick.
     * Reactions are dropped once their entity is gone or their time has run out.
     */
    public static void tick() {
        clientAnimationTicks++;
        Minecraft minecraft = Minecraft.getInstance();
        var iterator = REACTIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (minecraft.level == null || minecraft.level.getEntity(entry.getKey()) == null
                || (animationTicks() - entry.getValue().startedAtTicks) / 20.0 >= DURATION_SECONDS) {
                iterator.remove();
            }
        }
        KNOCKBACK_REACTIONS.entrySet().removeIf(entry -> minecraft.level == null
            || minecraft.level.getEntity(entry.getKey()) == null
            || (animationTicks() - entry.getValue().startedAtTicks) / 20.0 >= KNOCKBACK_DURATION_SECONDS);
        // With no level, the loops above have already emptied both reaction maps; this also clears
        // the trackers and resets the shake timers.
        if (minecraft.level == null) {
            DeathTiltClient.clear();
            PREVIOUS_VELOCITIES.clear();
            PREVIOUS_HURT_TIMES.clear();
            KNOCKBACK_REACTIONS.clear();
            maceShakeStartedAtTicks = -1_000.0;
            spearShakeStartedAtTicks = -1_000.0;
            return;
        }

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            Vec3 current = living.getDeltaMovement();
            // Both trackers are updated for every living entity, even one that was not hit, so the
            // next tick compares against fresh values.
            Vec3 previous = PREVIOUS_VELOCITIES.put(entity.getId(), current);
            Integer previousHurtTime = PREVIOUS_HURT_TIMES.put(entity.getId(), living.hurtTime);
            // A rising hurt time marks a fresh hit.
            boolean newHurt = living.hurtTime > 0 && (previousHurtTime == null || living.hurtTime > previousHurtTime);
            DeathTiltClient.observe(living, previous, newHurt);
            if (!newHurt) {
                continue;
            }
            // The impulse is the change in velocity since the last tick, and zero on an entity's
            // first tick.
            Vec3 impulse = previous == null ? Vec3.ZERO : current.subtract(previous);
            double impulseLength = impulse.length();
            // An impulse that is too weak is replaced with a horizontal push of 0.24, away from
            // the attacker or backward from the look direction.
            if (impulseLength < 0.075) {
                var source = living.getLastDamageSource();
                Entity attacker = source == null ? null : source.getEntity();
                impulse = attacker == null
                    ? living.getLookAngle().scale(-1.0)
                    : living.position().subtract(attacker.position());
                impulse = new Vec3(impulse.x, 0.0, impulse.z);
                if (impulse.lengthSqr() < 1.0E-6) {
                    impulse = new Vec3(0.0, 0.0, 1.0);
                }
                impulse = impulse.normalize().scale(0.24);
                impulseLength = 0.24;
            }
            // Right of the entity's yaw; the sign of the impulse projected on it picks the side,
            // and an impulse lying exactly on the facing line gets 0.35.
            Vec3 right = Vec3.directionFromRotation(0.0F,
                living.getYRot() + 90.0F);
            float side = (float) Math.signum(impulse.dot(right));
            if (side == 0.0F) {
                side = 0.35F;
            }
            // Maps impulse length to strength: 0.24 gives 0.576, 0.1 is clamped up to 0.55, and
            // 1.0 is clamped down to 1.85.
            float strength = Math.clamp((float) impulseLength * 2.4F, 0.55F, 1.85F);
            KNOCKBACK_REACTIONS.put(entity.getId(), new KnockbackReaction(side, strength, animationTicks()));
        }
        // Drops tracker entries for entities no longer in the render list, so ids that come back
        // start fresh.
        var entityIds = new HashSet<Integer>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            entityIds.add(entity.getId());
        }
        PREVIOUS_VELOCITIES.keySet().removeIf(id -> !entityIds.contains(id));
        PREVIOUS_HURT_TIMES.keySet().removeIf(id -> !entityIds.contains(id));
    }

    // Client tick count plus the partial tick while in a level.
    private static double animationTicks() {
        Minecraft minecraft = Minecraft.getInstance();
        return clientAnimationTicks + (minecraft.level == null
            ? 0.0 : minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    /**
     * startedAtTicks is in animation ticks, fraction included; speed scales amplitude.
     */
    private record Reaction(AttackType type, float speed, double startedAtTicks, boolean heavySmash) {
    }

    /**
     * side is -1 or 1 from tick, or 0.35 as a fallback and for blocked hits.
     */
    private record KnockbackReaction(float side, float strength, double startedAtTicks) {
    }

    /**
     * The deltas apply added, kept for resetPose.
     */
    private record AppliedPose(BoneDelta body, BoneDelta head, BoneDelta leftArm, BoneDelta rightArm,
                               BoneDelta leftLeg, BoneDelta rightLeg) {
    }

    /**
     * One part moved by applyDetected and the delta it received.
     */
    private record DetectedPose(ModelPart part, BoneDelta delta) {
    }

    /**
     * Quadruped front legs use the arm roles and hind legs use the leg roles.
     */
    private enum BoneRole {
        BODY, HEAD, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG
    }

    /**
     * strength holds the attack speed from start.
     */
    private record CameraReaction(AttackType type, float strength, double startedAtTicks) {
    }

    /**
     * Position offsets in model pixels and rotations in degrees, added component by component.
     */
    private record BoneDelta(float px, float py, float pz, float rx, float ry, float rz) {
        private static final BoneDelta ZERO = new BoneDelta(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }
}
