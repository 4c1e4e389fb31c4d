/*
 * Drives client-side hit reactions. A reported hit, block or shake records a timed reaction keyed
 * by entity id or held in a static field, and may spawn particles, an impact wave or a recoil on
 * the local attacker's camera. Callers then add per-bone offsets to model parts, from humanoid,
 * quadruped or resolved parts, or transform a whole PoseStack. Matching reset calls subtract
 * exactly the deltas stored for those parts. All timing reads animationTicks, which is the tick()
 * counter plus the partial tick, and each reaction fades along reactionCurve until it expires.
 * tick() also starts knockback reactions itself by watching living entities' hurtTime and
 * velocity, and prunes state for entities that are gone.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.raltetix.universal.neoforge.RalteTixParticles;
import com.raltetix.universal.neoforge.combat.AttackType;
import com.raltetix.universal.neoforge.fabric.mixin.QuadrupedModelAccessor;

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

/** Client-side hit feedback. */
public final class HitFeedbackClient {
    /**
     * Reaction lifetimes are in seconds and are compared against elapsed animation ticks divided
     * by 20. A 0.65 s attack reaction therefore lasts 13 ticks.
     */
    private static final float DURATION_SECONDS = 0.65F;
    private static final float KNOCKBACK_DURATION_SECONDS = 0.5F;
    private static final float SMASH_SQUASH_DURATION_SECONDS = 0.36F;
    /**
     * Extra gain applied only to the coarse attack impulse in delta, not to the per-bone detail
     * poses.
     */
    private static final float AMPLITUDE_MULTIPLIER = 1.28F;
    /**
     * Scales every positional delta, both for ModelPart offsets and for root PoseStack
     * translation, so positions and rotations can be tuned separately.
     */
    private static final float POSITION_MULTIPLIER = 0.42F;
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    /**
     * Active attack reactions keyed by target entity id; a new hit on the same target replaces the
     * running one.
     */
    private static final Map<Integer, Reaction> REACTIONS = new HashMap<>();
    private static final Map<Integer, KnockbackReaction> KNOCKBACK_REACTIONS = new HashMap<>();
    /**
     * Last-tick velocity and hurtTime per rendered living entity. tick() compares them with the
     * current values to detect a new hit and its push direction.
     */
    private static final Map<Integer, Vec3> PREVIOUS_VELOCITIES = new HashMap<>();
    private static final Map<Integer, Integer> PREVIOUS_HURT_TIMES = new HashMap<>();
    /**
     * Whole client ticks counted by tick(); animationTicks adds the partial tick to this for
     * smooth per-frame ages.
     */
    private static long clientAnimationTicks;
    /**
     * Recoil for the local player's camera, set only when that player is the attacker and cleared
     * once it is 12 ticks old.
     */
    private static CameraReaction cameraReaction;
    /**
     * Starting far in the past makes the shake age exceed its window, so no shake plays until
     * startMaceShake runs.
     */
    private static double maceShakeStartedAtTicks = -1000.0;
    private static float maceShakeStrength;
    private static double spearShakeStartedAtTicks = -1000.0;
    private static float spearShakeStrength;
    /**
     * Per-body-part record of the full poses last added, so resetPose can subtract them. Weak keys
     * let entries vanish once a model part is no longer referenced elsewhere.
     */
    private static final Map<ModelPart, AppliedPose> APPLIED = new WeakHashMap<>();
    /**
     * Parts and deltas last applied to a model through part resolution, keyed by the model object.
     */
    private static final Map<Object, List<DetectedPose>> DETECTED_APPLIED = new WeakHashMap<>();
    /**
     * Links a render-state object to its entity id. Each get and put goes through the synchronized
     * wrapper.
     */
    private static final Map<Object, Integer> RENDER_STATE_ENTITIES = Collections.synchronizedMap(new WeakHashMap<>());

    private HitFeedbackClient() {
    }

    public static void start(int attackerId, int targetId, AttackType type) {
        // Feedback is skipped entirely when disabled or when the strength is zero or negative. The
        // other entry points repeat the same guard.
        if (!RalteTixClientConfig.hitFeedback() || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F) {
            return;
        }
        var client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }

        var attacker = client.level.getEntity(attackerId);
        var target = client.level.getEntity(targetId);
        if (attacker == null || target == null) {
            return;
        }

        // Per-type intensity stored as the reaction speed, which scales both body deltas and
        // camera recoil.
        float baseSpeed = switch (type) {
            case SMASH -> 1.5F;
            case THRUST -> 1.75F;
            case UPPERCUT -> 1.25F;
            case SWEEP_LEFT, SWEEP_RIGHT -> 1.0F;
        };
        float suppliedSpeed = baseSpeed;
        // A smash counts as heavy when AnimationRuleSet matches the attacker's main-hand item to
        // the "mace" rule. A non-living attacker is tested with an empty stack; heavy smashes get
        // the full squash in applySmashSquash.
        boolean heavySmash = type == AttackType.SMASH
                && AnimationRuleSet.matches("mace", attacker instanceof LivingEntity living
                        ? living.getMainHandItem() : ItemStack.EMPTY);

        REACTIONS.put(targetId, new Reaction(type, suppliedSpeed, animationTicks(), heavySmash));
        // Only the local player's own hits tilt the camera; hits by others only animate the
        // target.
        if (client.player != null && client.player.getId() == attackerId) {
            cameraReaction = new CameraReaction(type, suppliedSpeed, animationTicks());
        }

        // Horizontal-plus-vertical unit vector from attacker to target. lateral is forward turned
        // a quarter turn in the horizontal plane and is used as the sweep direction.
        Vec3 forward = target.position().subtract(attacker.position()).normalize();
        Vec3 lateral = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 base = switch (type) {
            case THRUST -> forward;
            case SWEEP_LEFT -> lateral.scale(-1.0);
            case SWEEP_RIGHT -> lateral;
            // Smash particles go mostly downward with a slight forward lean, and uppercut
            // particles mostly upward. The small forward share keeps them aimed away from the
            // attacker.
            case SMASH -> new Vec3(forward.x * 0.2, -1.0, forward.z * 0.2).normalize();
            case UPPERCUT -> new Vec3(forward.x * 0.25, 1.0, forward.z * 0.25).normalize();
        };
        // Particles start at the centre of the target's bounding box.
        Vec3 origin = target.getBoundingBox().getCenter();
        var random = client.level.getRandom();
        // A fixed burst of 16 particles, unlike spawnProjectileImpact, whose count scales with
        // strength.
        for (int i = 0; i < 16; i++) {   spawn(origin, base, 0.2, 0.08, RalteTixParticles.WHITE_SMALL, random); }
    }

    public static void startBlocked(LivingEntity entity) {
        if (!RalteTixClientConfig.hitFeedback() || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F) {
            return;
        }
        // A block adds a knockback reaction with a fixed side of 0.35 and strength of 1.15, so
        // guarded hits still sway the body slightly.
        KNOCKBACK_REACTIONS.put(entity.getId(), new KnockbackReaction(0.35F, 1.15F, animationTicks()));
        var source = entity.getLastDamageSource();
        var attacker = source == null ? null : source.getEntity();
        // Direction from attacker to blocker, or the reverse of where the blocker looks when the
        // damage source has no entity.
        var hitDirection = attacker == null
                ? entity.getLookAngle().scale(-1.0)
                : entity.getBoundingBox().getCenter().subtract(attacker.getBoundingBox().getCenter());
        // Coincident centres would give a zero vector that cannot be normalized, so a fixed +Z
        // direction stands in.
        if (hitDirection.lengthSqr() < 1.0E-6) {
            hitDirection = new Vec3(0.0, 0.0, 1.0);
        }
        var incoming = hitDirection.normalize();
        // The wave is placed 0.48 blocks back from the eyes along the incoming direction, toward
        // the side the hit came from.
        ImpactWaveClient.spawn(
                entity.getEyePosition().add(incoming.scale(-0.48)),
                incoming,
                0.82F,
                0.52F
        );
    }

    public static void startMaceShake() {
        if (!RalteTixClientConfig.hitFeedback() || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F) {
            return;
        }
        maceShakeStartedAtTicks = animationTicks();
        // Strength is capped at 2 so very high config values cannot make the shake excessive; the
        // spear shake uses the same cap.
        maceShakeStrength = Math.min(2.0F, RalteTixClientConfig.hitFeedbackStrength());
    }

    public static void startSpearShake() {
        if (!RalteTixClientConfig.hitFeedback() || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F) {
            return;
        }
        spearShakeStartedAtTicks = animationTicks();
        spearShakeStrength = Math.min(2.0F, RalteTixClientConfig.hitFeedbackStrength());
    }

    public static void spawnProjectileImpact(Vec3 origin, Vec3 direction) {
        var client = Minecraft.getInstance();
        if (!RalteTixClientConfig.hitFeedback()
                || RalteTixClientConfig.hitFeedbackStrength() <= 0.0F
                || client.level == null) {
            return;
        }
        // A near-zero direction falls back to straight up so the particles still have a defined
        // heading.
        var normalized = direction.lengthSqr() < 1.0E-6
                ? new Vec3(0.0, 1.0, 0.0)
                : direction.normalize();
        // Particle count follows strength, capped at 2. Strength 0.5 gives 8 particles, 2 or more
        // gives 32, and 0.01 rounds to 0 but is raised to 1.
        int count = Math.max(1, Math.round(16.0F * Math.min(2.0F, RalteTixClientConfig.hitFeedbackStrength())));
        for (int i = 0; i < count; i++) {
            spawn(origin, normalized, 0.2, 0.08, RalteTixParticles.WHITE_SMALL, client.level.getRandom());
        }
    }

    private static void spawn(Vec3 origin, Vec3 direction, double speed, double spread,
                              SimpleParticleType type,
                              RandomSource random) {
        // Independent Gaussian noise per axis, scaled by spread, is added to direction times
        // speed. Each particle scatters around the main heading.
        var jitter = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).scale(spread);
        var velocity = direction.scale(speed).add(jitter);
        // Reads the level without a null check, so callers verify client.level first.
        Minecraft.getInstance().level.addParticle(type,
                origin.x, origin.y, origin.z, velocity.x, velocity.y, velocity.z);
    }

    /**
     * Adds combined attack and knockback poses to six humanoid-style parts. resetPose must run
     * with the same body part before the next apply; otherwise the stored entry is overwritten and
     * the earlier deltas stay on the parts.
     */
    public static void apply(int entityId,
                             ModelPart body,
                             ModelPart head,
                             ModelPart leftArm,
                             ModelPart rightArm,
                             ModelPart leftLeg,
                             ModelPart rightLeg) {
        // Coarse impulse for the whole entity at 0.82 influence. For an unblocked thrust at age 0
        // with strength 1, amount is 0.82 × 1.75 × 1.28 ≈ 1.837, so impulse rx is about −58.8°.
        var impulse = add(delta(entityId, 0.82F), knockbackDelta(entityId, 0.82F));
        // Each bone takes a scaled share of the impulse, with separate position and rotation
        // factors, plus its own attack and knockback detail. From the −58.8° impulse the body gets
        // about −12.9° before detail.
        var bodyPose = add(add(scaled(impulse, 0.34F, 0.22F), detail(entityId, BoneRole.BODY)), knockbackDetail(entityId, BoneRole.BODY));
        var headPose = add(add(scaled(impulse, 0.05F, 0.24F), detail(entityId, BoneRole.HEAD)), knockbackDetail(entityId, BoneRole.HEAD));
        var leftArmPose = add(add(scaled(impulse, -0.1F, 0.3F), detail(entityId, BoneRole.LEFT_ARM)), knockbackDetail(entityId, BoneRole.LEFT_ARM));
        var rightArmPose = add(add(scaled(impulse, -0.1F, 0.3F), detail(entityId, BoneRole.RIGHT_ARM)), knockbackDetail(entityId, BoneRole.RIGHT_ARM));
        // Legs use negative factors, so they move against the impulse rather than with it.
        var leftLegPose = add(add(scaled(impulse, -0.12F, -0.16F), detail(entityId, BoneRole.LEFT_LEG)), knockbackDetail(entityId, BoneRole.LEFT_LEG));
        var rightLegPose = add(add(scaled(impulse, -0.12F, -0.16F), detail(entityId, BoneRole.RIGHT_LEG)), knockbackDetail(entityId, BoneRole.RIGHT_LEG));

        apply(body, bodyPose);
        apply(head, headPose);
        apply(leftArm, leftArmPose);
        apply(rightArm, rightArmPose);
        apply(leftLeg, leftLegPose);
        apply(rightLeg, rightLegPose);
        // Stores the exact summed deltas, so undo can subtract them even after the reaction has
        // expired.
        APPLIED.put(body, new AppliedPose(bodyPose, headPose, leftArmPose, rightArmPose, leftLegPose, rightLegPose));
    }

    public static void applyQuadruped(int entityId,
                                      ModelPart body,
                                      ModelPart head,
                                      ModelPart leftFrontLeg,
                                      ModelPart rightFrontLeg,
                                      ModelPart leftHindLeg,
                                      ModelPart rightHindLeg) {
        // Quadruped legs are passed into the arm and leg slots, so front legs move like arms and
        // hind legs like legs.
        apply(entityId, body, head, leftFrontLeg, rightFrontLeg, leftHindLeg, rightHindLeg);
    }

    /** Undoes the deltas last applied to these parts, keyed by the body part. */
    public static void resetPose(ModelPart body,
                                 ModelPart head,
                                 ModelPart leftArm,
                                 ModelPart rightArm,
                                 ModelPart leftLeg,
                                 ModelPart rightLeg) {
        // Removing first makes a second reset with no apply in between a no-op.
        var previous = APPLIED.remove(body);
        if (previous == null) {
            return;
        }
        undo(body, previous.body);
        undo(head, previous.head);
        undo(leftArm, previous.leftArm);
        undo(rightArm, previous.rightArm);
        undo(leftLeg, previous.leftLeg);
        undo(rightLeg, previous.rightLeg);
    }

    /**
     * Same pose mix as the humanoid path, but parts come from ModelPartRoleResolver. Models
     * without resolved detail parts are left alone.
     */
    public static void applyDetected(int entityId, Object model) {
        var parts = ModelPartRoleResolver.resolve(model);
        if (!parts.hasDetail()) {
            return;
        }
        var impulse = add(delta(entityId, 0.82F), knockbackDelta(entityId, 0.82F));
        var applied = new ArrayList<DetectedPose>();
        applyDetected(applied, parts.body(), add(
                add(scaled(impulse, 0.34F, 0.22F), detail(entityId, BoneRole.BODY)),
                knockbackDetail(entityId, BoneRole.BODY)));
        applyDetected(applied, parts.head(), add(
                add(scaled(impulse, 0.05F, 0.24F), detail(entityId, BoneRole.HEAD)),
                knockbackDetail(entityId, BoneRole.HEAD)));
        applyDetected(applied, parts.leftArm(), add(
                add(scaled(impulse, -0.1F, 0.3F), detail(entityId, BoneRole.LEFT_ARM)),
                knockbackDetail(entityId, BoneRole.LEFT_ARM)));
        applyDetected(applied, parts.rightArm(), add(
                add(scaled(impulse, -0.1F, 0.3F), detail(entityId, BoneRole.RIGHT_ARM)),
                knockbackDetail(entityId, BoneRole.RIGHT_ARM)));
        applyDetected(applied, parts.leftLeg(), add(
                add(scaled(impulse, -0.12F, -0.16F), detail(entityId, BoneRole.LEFT_LEG)),
                knockbackDetail(entityId, BoneRole.LEFT_LEG)));
        applyDetected(applied, parts.rightLeg(), add(
                add(scaled(impulse, -0.12F, -0.16F), detail(entityId, BoneRole.RIGHT_LEG)),
                knockbackDetail(entityId, BoneRole.RIGHT_LEG)));
        // Only models that actually received a delta get an entry, so resetDetected has something
        // to undo.
        if (!applied.isEmpty()) {
            DETECTED_APPLIED.put(model, applied);
        }
    }

    public static void resetDetected(Object model) {
        var previous = DETECTED_APPLIED.remove(model);
        if (previous != null) {
            for (var pose : previous) {
                undo(pose.part, pose.delta);
            }
        }
    }

    public static void bindRenderState(Object renderState, int entityId) {
        if (renderState != null) {
            RENDER_STATE_ENTITIES.put(renderState, entityId);
        }
    }

    /**
     * Applies hit feedback to the model about to be rendered for the entity
     * bound to {@code renderState}, picking humanoid, quadruped or detected parts.
     */
    public static void applyFinalModel(Object renderState, Object model) {
        // Nothing happens unless bindRenderState linked this render state to an entity id first.
        var entityId = RENDER_STATE_ENTITIES.get(renderState);
        if (entityId == null || model == null) {
            return;
        }
        var client = Minecraft.getInstance();
        if (client.level != null && client.level.getEntity(entityId) instanceof AbstractClientPlayer) {
            // Player models are left untouched here.
            return;
        }
        // Vanilla humanoid parts are used directly; the quadruped accessor exposes the equivalent
        // parts, and any other model goes through part resolution.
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

    private static void applyDetected(List<DetectedPose> applied, ModelPart part, BoneDelta delta) {
        // Skips missing roles and any part already posed for an earlier role. When the resolver
        // maps one part to several roles, only the first role's delta is added and recorded once.
        if (part == null || applied.stream().anyMatch(value -> value.part == part)) {
            return;
        }
        apply(part, delta);
        applied.add(new DetectedPose(part, delta));
    }

    public static void applyWholeBody(int entityId, PoseStack poses) {
        applyRoot(entityId, poses, 0.72F);
    }

    public static void applyWholeBody(Entity entity, PoseStack poses) {
        // Bails out before computing a pivot when the entity has no active reaction.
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
     * Damped variant for models that also get per-bone poses. With influence 1 the root takes 0.48
     * of the attack delta and 0.35 of the knockback delta.
     */
    public static void applyDetailedRoot(int entityId, PoseStack poses, float influence) {
        applyRoot(entityId, poses, influence * 0.48F, influence * 0.35F);
    }

    private static void applyRoot(int entityId, PoseStack poses, float attackInfluence, float knockbackInfluence) {
        if (!REACTIONS.containsKey(entityId) && !KNOCKBACK_REACTIONS.containsKey(entityId)) {
            return;
        }
        var level = Minecraft.getInstance().level;
        var entity = level == null ? null : level.getEntity(entityId);
        // Pivot height used when the entity is not found in the current level or no level is
        // loaded.
        final float fallbackPivotY = 1.501F;
        float pivotY = entity == null ? fallbackPivotY
                : HitReactionTransform.bodyPivotY(poses, entity.getBbHeight());
        applyRoot(entityId, poses, attackInfluence, knockbackInfluence, pivotY);
    }

    private static void applyRoot(int entityId, PoseStack poses, float attackInfluence,
                                  float knockbackInfluence, float pivotY) {
        if (!REACTIONS.containsKey(entityId) && !KNOCKBACK_REACTIONS.containsKey(entityId)) {
            return;
        }
        // The squash is applied before the translate and rotate, so it happens in the pose's
        // current space.
        applySmashSquash(entityId, poses);
        var total = add(delta(entityId, attackInfluence), knockbackDelta(entityId, knockbackInfluence));
        // Positions are scaled like part offsets and then divided by 16 to move from model-part
        // units to pose-stack units. py is negated because model-part y grows downward while
        // pose-stack y grows upward.
        poses.translate(
                total.px * POSITION_MULTIPLIER / 16.0F,
                -total.py * POSITION_MULTIPLIER / 16.0F,
                total.pz * POSITION_MULTIPLIER / 16.0F
        );
        // Rotation uses degree deltas about pivotY; HitReactionTransform does the actual pivoting.
        HitReactionTransform.rotate(poses, pivotY, total.rx, total.ry, total.rz);
    }

    private static void applySmashSquash(int entityId, PoseStack poses) {
        var reaction = REACTIONS.get(entityId);
        if (reaction == null || reaction.type != AttackType.SMASH) {
            return;
        }
        // Age in seconds; the squash covers only the first 0.36 s of a smash, which is shorter
        // than the 0.65 s pose reaction.
        float age = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        if (age < 0.0F || age >= SMASH_SQUASH_DURATION_SECONDS) {
            return;
        }
        // Brief squash with a small rebound while a smash lands; heavy smashes
        // squash far more than ordinary ones.
        float progress = age / SMASH_SQUASH_DURATION_SECONDS;
        float remaining = 1.0F - progress;
        // Smoothstep of the remaining time, going from 1 at impact to 0 at the end. The shimmer
        // adds a decaying ripple of at most 0.16.
        float smooth = remaining * remaining * (3.0F - 2.0F * remaining);
        float shimmer = (float) Math.sin(progress * Math.PI * 2.5) * remaining * 0.16F;
        float amount = (smooth + shimmer) * Math.min(2.0F, RalteTixClientConfig.hitFeedbackStrength());
        // At age 0 with strength 1, a heavy smash gives wide 1.42 and flat 0.54. An ordinary one
        // gives only 1.0504 and 0.9448.
        float impact = reaction.heavySmash ? 1.0F : 0.12F;
        // Both factors are floored at 0.2, so high strength cannot flatten or invert the model.
        float wide = Math.max(0.2F, 1.0F + 0.42F * amount * impact);
        float flat = Math.max(0.2F, 1.0F - 0.46F * amount * impact);
        HitReactionTransform.squash(poses, wide, flat);
    }

    /**
     * Whole-entity attack delta, sized by amplitudeMultiplier and the reaction's speed.
     */
    private static BoneDelta delta(int entityId, float amplitudeMultiplier) {
        var reaction = REACTIONS.get(entityId);
        if (reaction == null) {
            return BoneDelta.ZERO;
        }
        float age = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        // Expired reactions are removed here as well as in tick(). Later calls in the same frame,
        // such as detail, then see no reaction.
        if (age >= DURATION_SECONDS) {
            REACTIONS.remove(entityId);
            return BoneDelta.ZERO;
        }

        float progress = age / DURATION_SECONDS;
        float curve = reactionCurve(progress);
        // reactionCurve goes from 1 down through 0 to a small negative overshoot, so every
        // component first kicks in the hit direction and then springs back slightly past rest.
        float amount = curve * amplitudeMultiplier * reaction.speed * AMPLITUDE_MULTIPLIER
                * RalteTixClientConfig.hitFeedbackStrength();
        // Components are px, py, pz, then rx, ry, rz in degrees. Sweeps mirror each other by sign,
        // and thrust leads with a strong negative pitch.
        return switch (reaction.type) {
            case THRUST -> new BoneDelta(0.0F,
                    0.8F * amount,
                    5.8F * amount, -32.0F * amount, 0.0F, 2.0F * amount);
            case SWEEP_LEFT -> new BoneDelta(-5.8F * amount,
                    0.0F, -1.5F * amount, 7.0F * amount, -55.0F * amount, -25.0F * amount);
            case SWEEP_RIGHT -> new BoneDelta(5.8F * amount,
                    0.0F, -1.5F * amount, 7.0F * amount, 55.0F * amount, 25.0F * amount);
            case SMASH -> new BoneDelta(0.0F,
                    3.6F * amount,
                    -1.8F * amount, 38.0F * amount, -5.0F * amount, -3.0F * amount);
            case UPPERCUT -> new BoneDelta(1.2F * amount,
                    -4.8F * amount, 1.0F * amount, -46.0F * amount, 10.0F * amount, 9.0F * amount);
        };
    }

    /**
     * Adds a short recoil to the attacking player's camera, then any active
     * mace and spear shakes.
     */
    public static void applyCamera(PoseStack poses, float partialTick) {
        if (!RalteTixClientConfig.hitCameraTilt() || RalteTixClientConfig.hitCameraTiltStrength() <= 0.0F) {
            return;
        }
        // Config strength is clamped to 0–3 and multiplies recoil and both shakes.
        float cameraScale = Math.clamp(RalteTixClientConfig.hitCameraTiltStrength(), 0.0F, 3.0F);
        var reaction = cameraReaction;
        if (reaction != null) {
            // Camera age is counted in ticks, not seconds, so the recoil lasts 12 ticks.
            float age = (float) (animationTicks() - reaction.startedAtTicks);
            final float duration = 12.0F;
            if (age >= duration) {
                cameraReaction = null;
            } else {
                // progress runs from 1 at the hit to 0 at the end. Smoothstep eases it for
                // translation, pitch and yaw, while the roll below uses progress squared and fades
                // faster.
                float progress = Math.clamp(1.0F - age / duration, 0.0F, 1.0F);
                float curve = progress * progress * (3.0F - 2.0F * progress);
                float side = switch (reaction.type) {
                    case SWEEP_LEFT -> -1.0F;
                    case SWEEP_RIGHT -> 1.0F;
                    case SMASH -> -0.3F;
                    case UPPERCUT -> 0.35F;
                    case THRUST -> 0.0F;
                };
                float vertical = switch (reaction.type) {
                    case SMASH -> 1.0F;
                    case UPPERCUT -> -1.0F;
                    case THRUST -> -0.75F;
                    case SWEEP_LEFT, SWEEP_RIGHT -> 0.28F;
                };
                // Reaction strength holds the attack speed. A thrust at 1.75 gives min(1.5, 1.225)
                // = 1.225 and a smash gives 1.05, before cameraScale.
                float strength = Math.min(1.5F, reaction.strength * 0.7F) * cameraScale;
                poses.translate(-side * 0.028F * strength * curve, -vertical * 0.020F * strength * curve,
                        -0.035F * strength * curve);
                poses.mulPose(Axis.YP.rotationDegrees(side * 1.8F * strength * curve));
                poses.mulPose(Axis.XP.rotationDegrees(vertical * 2.4F * strength * curve));
                poses.mulPose(Axis.ZP.rotationDegrees(side * 4.8F * strength * progress * progress));
            }
        }
        // The shakes run even when there is no recoil, because each checks only its own start
        // time.
        applyMaceCameraShake(poses, cameraScale);
        applySpearCameraShake(poses, cameraScale);
    }

    private static void applyMaceCameraShake(PoseStack poses, float cameraScale) {
        // Age in ticks since startMaceShake; the shake lasts 10 ticks with an envelope that falls
        // off quadratically.
        float age = (float) (animationTicks() - maceShakeStartedAtTicks);
        if (age < 0.0F || age >= 10.0F) {
            return;
        }
        float progress = 1.0F - age / 10.0F;
        float envelope = progress * progress;
        // x and y oscillate at different rates, 2.85 and about 3.9 radians per tick, so the shake
        // does not trace a fixed line.
        float x = (float) Math.sin(age * 2.85F) * envelope * maceShakeStrength * cameraScale;
        float y = (float) Math.cos(age * 2.85F * 1.37F) * envelope * maceShakeStrength * cameraScale;
        poses.translate(x * 0.006F, y * 0.004F, -envelope * 0.014F * maceShakeStrength * cameraScale);
        poses.mulPose(Axis.YP.rotationDegrees(x * 0.9F));
        poses.mulPose(Axis.XP.rotationDegrees(y * 1.25F));
        poses.mulPose(Axis.ZP.rotationDegrees(-x * 0.65F));
    }

    private static void applySpearCameraShake(PoseStack poses, float cameraScale) {
        // Same scheme as the mace shake but shorter (7 ticks), faster and weaker in every axis.
        float age = (float) (animationTicks() - spearShakeStartedAtTicks);
        if (age < 0.0F || age >= 7.0F) {
            return;
        }
        float progress = 1.0F - age / 7.0F;
        float envelope = progress * progress;
        float x = (float) Math.sin(age * 3.65F) * envelope * spearShakeStrength * cameraScale;
        float y = (float) Math.sin(age * 3.65F * 1.43F + 0.8F)
                * envelope * spearShakeStrength * cameraScale;
        poses.translate(x * 0.0035F, y * 0.0025F, -envelope * 0.010F * spearShakeStrength * cameraScale);
        poses.mulPose(Axis.YP.rotationDegrees(x * 0.52F));
        poses.mulPose(Axis.XP.rotationDegrees(y * 0.72F));
        poses.mulPose(Axis.ZP.rotationDegrees(-x * 0.38F));
    }

    private static void apply(ModelPart part, BoneDelta delta) {
        // Deltas accumulate on the part's current pose. Positions are scaled by
        // POSITION_MULTIPLIER and rotations converted from degrees to radians.
        part.x += delta.px * POSITION_MULTIPLIER;
        part.y += delta.py * POSITION_MULTIPLIER;
        part.z += delta.pz * POSITION_MULTIPLIER;
        part.xRot += delta.rx * DEG_TO_RAD;
        part.yRot += delta.ry * DEG_TO_RAD;
        part.zRot += delta.rz * DEG_TO_RAD;
    }

    private static void undo(ModelPart part, BoneDelta delta) {
        // Exact inverse of apply. Passing the same delta restores the part, up to float rounding.
        part.x -= delta.px * POSITION_MULTIPLIER;
        part.y -= delta.py * POSITION_MULTIPLIER;
        part.z -= delta.pz * POSITION_MULTIPLIER;
        part.xRot -= delta.rx * DEG_TO_RAD;
        part.yRot -= delta.ry * DEG_TO_RAD;
        part.zRot -= delta.rz * DEG_TO_RAD;
    }

    /**
     * Whole-entity knockback delta. Unlike delta it scales by knockbackFeedbackStrength, and side
     * mirrors the sideways terms.
     */
    private static BoneDelta knockbackDelta(int entityId, float amplitudeMultiplier) {
        var reaction = KNOCKBACK_REACTIONS.get(entityId);
        if (reaction == null) {
            return BoneDelta.ZERO;
        }
        float age = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        if (age >= KNOCKBACK_DURATION_SECONDS) {
            KNOCKBACK_REACTIONS.remove(entityId);
            return BoneDelta.ZERO;
        }
        float progress = age / KNOCKBACK_DURATION_SECONDS;
        float amount = reactionCurve(progress) * amplitudeMultiplier * reaction.strength
                * RalteTixClientConfig.knockbackFeedbackStrength();
        // side is ±1 from the push direction, or 0.35 for blocks and undetermined pushes, so those
        // lean only a little to the right.
        return new BoneDelta(reaction.side * 5.2F * amount, 0.0F, -2.8F * amount,
                21.0F * amount, reaction.side * 44.0F * amount, reaction.side * 18.0F * amount);
    }

    private static BoneDelta knockbackDetail(int entityId, BoneRole role) {
        var reaction = KNOCKBACK_REACTIONS.get(entityId);
        if (reaction == null) {
            return BoneDelta.ZERO;
        }
        float age = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        // Unlike knockbackDelta, this does not remove expired entries; it returns zero and leaves
        // cleanup to the other paths.
        if (age < 0.0F || age >= KNOCKBACK_DURATION_SECONDS) {
            return BoneDelta.ZERO;
        }
        float progress = age / KNOCKBACK_DURATION_SECONDS;
        // boneResponse scales limbs more than the torso. Head and body terms use opposite signs so
        // the head lags against the body's sway.
        float amount = reactionCurve(progress) * reaction.strength * RalteTixClientConfig.knockbackFeedbackStrength()
                * boneResponse(role);
        float side = reaction.side;
        return switch (role) {
            case BODY -> new BoneDelta(side * 0.30F * amount, 0.12F * amount, 0.42F * amount,
                    7.0F * amount, side * 8.0F * amount, side * 5.0F * amount);
            case HEAD -> new BoneDelta(-side * 0.24F * amount, -0.18F * amount, -0.36F * amount,
                    -16.0F * amount, -side * 18.0F * amount, -side * 11.0F * amount);
            case LEFT_ARM -> new BoneDelta(-0.48F * amount, 0.28F * amount, side * 0.34F * amount,
                    (17.0F + side * 6.0F) * amount, -side * 24.0F * amount, (-19.0F - side * 7.0F) * amount);
            case RIGHT_ARM -> new BoneDelta(0.44F * amount, -0.20F * amount, -side * 0.30F * amount,
                    (-13.0F + side * 5.0F) * amount, side * 21.0F * amount, (17.0F - side * 6.0F) * amount);
            case LEFT_LEG -> new BoneDelta(-0.24F * amount, -0.10F * amount, -0.28F * amount,
                    (-12.0F - side * 4.0F) * amount, side * 8.0F * amount, -7.0F * amount);
            case RIGHT_LEG -> new BoneDelta(0.20F * amount, 0.12F * amount, 0.25F * amount,
                    (14.0F - side * 4.0F) * amount, -side * 9.0F * amount, 8.0F * amount);
        };
    }

    /**
     * Per-bone attack pose. Thrust and smash have hand-set tables; uppercut and sweeps share
     * limbDetail with different side and vertical weights.
     */
    private static BoneDelta detail(int entityId, BoneRole role) {
        var reaction = REACTIONS.get(entityId);
        if (reaction == null) {
            return BoneDelta.ZERO;
        }
        float age = (float) ((animationTicks() - reaction.startedAtTicks) / 20.0);
        if (age < 0.0F || age >= DURATION_SECONDS) {
            return BoneDelta.ZERO;
        }
        // For example, a smash (speed 1.5) at age 0, strength 1, on a leg gives 1 × 1.5 × 0.92 ×
        // 1.90 ≈ 2.62 before the per-axis coefficients.
        float amount = reactionCurve(age / DURATION_SECONDS) * reaction.speed * 0.92F
                * RalteTixClientConfig.hitFeedbackStrength()
                * boneResponse(role);
        return switch (reaction.type) {
            case THRUST -> switch (role) {
                case BODY -> new BoneDelta(0.0F, 0.10F * amount, 1.0F * amount, -14.0F * amount, 0.0F, 0.0F);
                case HEAD -> new BoneDelta(0.0F, 0.15F * amount, -0.55F * amount, 29.0F * amount, 0.0F, 0.0F);
                case LEFT_ARM -> new BoneDelta(-0.30F * amount, -0.15F * amount, 0.65F * amount,
                        17.0F * amount, -11.0F * amount, -8.0F * amount);
                case RIGHT_ARM -> new BoneDelta(0.24F * amount, 0.18F * amount, 0.85F * amount,
                        12.0F * amount, 13.0F * amount, 7.0F * amount);
                case LEFT_LEG -> new BoneDelta(-0.15F * amount, 0.0F, -0.45F * amount,
                        -8.0F * amount, 4.0F * amount, -3.0F * amount);
                case RIGHT_LEG -> new BoneDelta(0.12F * amount, 0.08F * amount, -0.28F * amount,
                        -13.0F * amount, -4.0F * amount, 3.0F * amount);
            };
            case SMASH -> switch (role) {
                case BODY -> new BoneDelta(0.0F, 1.4F * amount, 0.35F * amount,
                        8.0F * amount, 0.0F, 0.0F);
                case HEAD -> new BoneDelta(0.0F, 0.65F * amount, -0.35F * amount,
                        32.0F * amount, -2.0F * amount, 0.0F);
                case LEFT_ARM -> new BoneDelta(-0.45F * amount, 0.55F * amount, 0.25F * amount,
                        19.0F * amount, -8.0F * amount, -13.0F * amount);
                case RIGHT_ARM -> new BoneDelta(0.35F * amount, 0.30F * amount, -0.20F * amount,
                        25.0F * amount, 9.0F * amount, 11.0F * amount);
                case LEFT_LEG -> new BoneDelta(-0.22F * amount, 0.30F * amount, 0.18F * amount,
                        -12.0F * amount, 5.0F * amount, -4.0F * amount);
                case RIGHT_LEG -> new BoneDelta(0.18F * amount, 0.12F * amount, -0.16F * amount,
                        -7.0F * amount, -5.0F * amount, 5.0F * amount);
            };
            // Uppercut uses side −1 and full vertical; sweeps use a quarter of the vertical and a
            // side of −1 or +1 to mirror left and right.
            case UPPERCUT -> limbDetail(role, amount, -1.0F, 1.0F);
            case SWEEP_LEFT -> limbDetail(role, amount, -1.0F, 0.25F);
            case SWEEP_RIGHT -> limbDetail(role, amount, 1.0F, 0.25F);
        };
    }

    /**
     * Shared limb pose table. Signed terms flip with side (left/right) or vertical (up/down), and
     * the rest stay fixed for every caller.
     */
    private static BoneDelta limbDetail(BoneRole role, float a, float side, float vertical) {
        return switch (role) {
            case BODY -> new BoneDelta(side * 0.35F * a, -vertical * 0.25F * a,
                    0.15F * a, -vertical * 7.0F * a, side * 7.0F * a, side * 4.0F * a);
            case HEAD -> new BoneDelta(-side * 0.16F * a, vertical * 0.18F * a, -0.20F * a,
                    vertical * 13.0F * a, -side * 15.0F * a, -side * 9.0F * a);
            case LEFT_ARM -> new BoneDelta(-0.42F * a, vertical * 0.32F * a, side * 0.28F * a,
                    16.0F * a, -side * 13.0F * a, -18.0F * a);
            case RIGHT_ARM -> new BoneDelta(0.31F * a, -vertical * 0.18F * a, -side * 0.34F * a,
                    -11.0F * a, side * 18.0F * a, 15.0F * a);
            case LEFT_LEG -> new BoneDelta(-0.20F * a, vertical * 0.14F * a, -0.18F * a,
                    -9.0F * a, side * 6.0F * a, -5.0F * a);
            case RIGHT_LEG -> new BoneDelta(0.16F * a, -vertical * 0.10F * a, 0.24F * a,
                    12.0F * a, -side * 7.0F * a, 6.0F * a);
        };
    }

    /**
     * Per-bone gain for detail and knockback detail: body 1.18, head 1.35, arms 1.75, legs 1.90.
     */
    private static float boneResponse(BoneRole role) {
        return switch (role) {
            case BODY -> 1.18F;
            case HEAD -> 1.35F;
            case LEFT_ARM, RIGHT_ARM -> 1.75F;
            case LEFT_LEG, RIGHT_LEG -> 1.90F;
        };
    }

    /**
     * Component-wise sum; the poses combine by adding deltas rather than composing rotations.
     */
    private static BoneDelta add(BoneDelta a, BoneDelta b) {
        return new BoneDelta(a.px + b.px, a.py + b.py, a.pz + b.pz,
                a.rx + b.rx, a.ry + b.ry, a.rz + b.rz);
    }

    /**
     * Adds fine scaled by fineMultiplier to coarse on every axis.
     */
    private static BoneDelta combine(BoneDelta coarse, BoneDelta fine, float fineMultiplier) {
        return new BoneDelta(
                coarse.px + fine.px * fineMultiplier,
                coarse.py + fine.py * fineMultiplier,
                coarse.pz + fine.pz * fineMultiplier,
                coarse.rx + fine.rx * fineMultiplier,
                coarse.ry + fine.ry * fineMultiplier,
                coarse.rz + fine.rz * fineMultiplier
        );
    }

    /**
     * Keeps only the rotations, scaled, and zeroes the positions.
     */
    private static BoneDelta rotationOnly(BoneDelta source, float multiplier) {
        return new BoneDelta(0.0F, 0.0F, 0.0F,
                source.rx * multiplier, source.ry * multiplier, source.rz * multiplier);
    }

    /**
     * Positions and rotations get separate factors. This is how each bone takes its share of the
     * shared impulse.
     */
    private static BoneDelta scaled(BoneDelta source, float positionMultiplier, float rotationMultiplier) {
        return new BoneDelta(
                source.px * positionMultiplier, source.py * positionMultiplier, source.pz * positionMultiplier,
                source.rx * rotationMultiplier, source.ry * rotationMultiplier, source.rz * rotationMultiplier);
    }

    /**
     * Negated, scaled rotations with zero position.
     */
    private static BoneDelta counterRotation(BoneDelta source, float multiplier) {
        return new BoneDelta(0.0F, 0.0F, 0.0F,
                -source.rx * multiplier, -source.ry * multiplier, -source.rz * multiplier);
    }

    /**
     * The first 42% of a reaction is a cosine fall from 1 to 0; progress 0.21 gives cos(π/4) ≈
     * 0.707.
     */
    private static float reactionCurve(float progress) {
        if (progress < 0.42F) {
            float t = progress / 0.42F;
            return (float) Math.cos(t * Math.PI * 0.5);
        }
        // The remaining 58% is a half sine down to −0.2 at progress 0.71 and back to 0 at the end,
        // giving a small overshoot.
        float recover = (progress - 0.42F) / 0.58F;
        return -0.2F * (float) Math.sin(recover * Math.PI);
    }

    public static void tick() {
        // One increment per client tick; all reaction ages are measured against this counter.
        clientAnimationTicks++;
        var client = Minecraft.getInstance();
        var reactions = REACTIONS.entrySet().iterator();
        while (reactions.hasNext()) {
            var reaction = reactions.next();
            // Drops reactions whose entity is missing or whose level is gone, as well as expired
            // ones, so the maps do not keep stale ids.
            if (client.level == null
                    || client.level.getEntity(reaction.getKey()) == null
                    || (animationTicks() - reaction.getValue().startedAtTicks) / 20.0 >= DURATION_SECONDS) {
                reactions.remove();
            }
        }
        KNOCKBACK_REACTIONS.entrySet().removeIf(reaction ->
                client.level == null
                        || client.level.getEntity(reaction.getKey()) == null
                        || (animationTicks() - reaction.getValue().startedAtTicks) / 20.0 >= KNOCKBACK_DURATION_SECONDS);
        // With no level loaded, the history and knockback maps are cleared and the shake start
        // times are pushed far back again.
        if (client.level == null) {
            DeathTiltClient.clear();
            PREVIOUS_VELOCITIES.clear();
            PREVIOUS_HURT_TIMES.clear();
            KNOCKBACK_REACTIONS.clear();
            maceShakeStartedAtTicks = -1000.0;
            spearShakeStartedAtTicks = -1000.0;
            return;
        }
        for (var rendered : client.level.entitiesForRendering()) {
            if (!(rendered instanceof LivingEntity living)) {
                continue;
            }
            var velocity = living.getDeltaMovement();
            // put returns the value from the previous tick, or null on the first tick an entity is
            // seen.
            var previousVelocity = PREVIOUS_VELOCITIES.put(rendered.getId(), velocity);
            var previousHurtTime = PREVIOUS_HURT_TIMES.put(rendered.getId(), living.hurtTime);
            // A hit counts as new when hurtTime is positive and rose since last tick. An entity
            // first seen mid-hurt counts once.
            boolean newHit = living.hurtTime > 0
                    && (previousHurtTime == null || living.hurtTime > previousHurtTime);
            // DeathTiltClient sees every living entity each tick, whether or not it was just hit.
            DeathTiltClient.observe(living, previousVelocity, newHit);
            if (!newHit) {
                continue;
            }
            // The push direction is the change in velocity over one tick, and its length serves as
            // the knockback speed.
            var direction = previousVelocity == null ? Vec3.ZERO : velocity.subtract(previousVelocity);
            double speed = direction.length();
            // Changes under 0.075 are too small to read a direction from, so a fixed speed of 0.24
            // is used with a horizontal direction.
            if (speed < 0.075) {
                // No usable velocity change: push away from the attacker, or
                // backwards from the look direction when there is none.
                var source = living.getLastDamageSource();
                var attacker = source == null ? null : source.getEntity();
                direction = attacker == null
                        ? living.getLookAngle().scale(-1.0)
                        : living.position().subtract(attacker.position());
                // The vertical part is dropped so the side test below depends only on horizontal
                // push.
                direction = new Vec3(direction.x, 0.0, direction.z);
                if (direction.lengthSqr() < 1.0E-6) {
                    direction = new Vec3(0.0, 0.0, 1.0);
                }
                direction = direction.normalize().scale(0.24);
                speed = 0.24;
            }
            // Unit vector toward the entity's right from its yaw. The sign of the dot product
            // picks the lean side: +1 right, −1 left.
            var bodyRight = Vec3.directionFromRotation(0.0F, living.getYRot() + 90.0F);
            float side = (float) Math.signum(direction.dot(bodyRight));
            // A push straight along the facing gives a zero sign, so a small rightward 0.35 is
            // used instead.
            if (side == 0.0F) {
                side = 0.35F;
            }
            // Speed maps to strength, clamped to 0.55–1.85. The fallback speed 0.24 gives 0.576,
            // and 0.5 gives 1.2.
            float strength = Math.clamp((float) speed * 2.40F, 0.55F, 1.85F);
            KNOCKBACK_REACTIONS.put(rendered.getId(), new KnockbackReaction(side, strength, animationTicks()));
        }
        // Ids of every entity rendered this tick; history for entities that left rendering is
        // dropped.
        var present = new HashSet<Integer>();
        for (var rendered : client.level.entitiesForRendering()) {
            present.add(rendered.getId());
        }
        PREVIOUS_VELOCITIES.keySet().removeIf(id -> !present.contains(id));
        PREVIOUS_HURT_TIMES.keySet().removeIf(id -> !present.contains(id));
    }

    private static double animationTicks() {
        var client = Minecraft.getInstance();
        // Adds the current partial tick only while a level exists, so ages advance smoothly
        // between ticks.
        return clientAnimationTicks + (client.level == null
                ? 0.0F : client.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    /**
     * Bone slots shared by the humanoid, quadruped and detected paths; each slot has its own pose
     * tables and gain.
     */
    private enum BoneRole { BODY, HEAD, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG }
    private record DetectedPose(ModelPart part, BoneDelta delta) {}

    /**
     * speed is the per-type base value and startedAtTicks includes the partial tick. heavySmash
     * selects the strong squash.
     */
    private record Reaction(AttackType type, float speed, double startedAtTicks, boolean heavySmash) {}
    /**
     * side is ±1, or 0.35 for blocked and undetermined pushes; strength is 0.55–1.85 from tick()
     * or 1.15 from a block.
     */
    private record KnockbackReaction(float side, float strength, double startedAtTicks) {}
    /**
     * strength holds the attack speed of the hit that started the recoil.
     */
    private record CameraReaction(AttackType type, float strength, double startedAtTicks) {}
    /**
     * The full summed pose added to each of the six parts, kept so resetPose can subtract it.
     */
    private record AppliedPose(BoneDelta body, BoneDelta head, BoneDelta leftArm,
                               BoneDelta rightArm, BoneDelta leftLeg, BoneDelta rightLeg) {}

    /**
     * Offset for one part or the root: positions are in model units before POSITION_MULTIPLIER,
     * and rotations are in degrees.
     */
    private record BoneDelta(float px, float py, float pz, float rx, float ry, float rz) {
        private static final BoneDelta ZERO = new BoneDelta(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }
}
