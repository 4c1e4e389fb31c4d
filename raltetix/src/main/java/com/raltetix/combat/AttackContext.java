/*
 * Carries one attack's damage and knockback settings on the current thread, so vanilla damage and
 * knockback code reached during that attack can read them without new parameters. A caller opens a
 * context with enter and must close it, which try-with-resources does; only one may be open per
 * thread. Each static query returns its input unchanged, or false, when nothing is open.
 */
package com.raltetix.combat;

/**
 * Scopes attack-specific vanilla modifications to the current server thread.
 */
public final class AttackContext implements AutoCloseable {
    /**
     * Null means no attack is in progress on this thread.
     */
    private static final ThreadLocal<AttackContext> CURRENT = new ThreadLocal<>();

    private final float damageMultiplier;
    private final float knockbackMultiplier;
    private final boolean suppressAttackSounds;
    private final boolean forcedCritical;
    /**
     * A negative value, which the shorter enter overloads pass, means any victim may be hurt.
     */
    private final int intendedTargetId;
    /**
     * Floor on scaled damage; the shorter overloads pass 0.
     */
    private final float minimumDamage;

    private AttackContext(float damageMultiplier, float knockbackMultiplier, boolean suppressAttackSounds,
            boolean forcedCritical, int intendedTargetId, float minimumDamage) {
        this.damageMultiplier = damageMultiplier;
        this.knockbackMultiplier = knockbackMultiplier;
        this.suppressAttackSounds = suppressAttackSounds;
        this.forcedCritical = forcedCritical;
        this.intendedTargetId = intendedTargetId;
        this.minimumDamage = minimumDamage;
    }

    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier) {
        return enter(damageMultiplier, knockbackMultiplier, false, false, -1, 0.0F);
    }

    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier,
            boolean suppressAttackSounds) {
        return enter(damageMultiplier, knockbackMultiplier, suppressAttackSounds, false, -1, 0.0F);
    }

    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier,
            boolean suppressAttackSounds, boolean forcedCritical) {
        return enter(damageMultiplier, knockbackMultiplier, suppressAttackSounds, forcedCritical, -1, 0.0F);
    }

    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier,
            boolean suppressAttackSounds, boolean forcedCritical, int intendedTargetId) {
        return enter(damageMultiplier, knockbackMultiplier, suppressAttackSounds, forcedCritical,
                intendedTargetId, 0.0F);
    }

    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier,
            boolean suppressAttackSounds, boolean forcedCritical, int intendedTargetId,
            float minimumDamage) {
        // An open context is refused rather than replaced, so an inner attack cannot overwrite the
        // outer one's values and then clear them on close.
        if (CURRENT.get() != null) {
            throw new IllegalStateException("Nested Vivid Move attack context");
        }

        AttackContext context = new AttackContext(damageMultiplier, knockbackMultiplier,
                suppressAttackSounds, forcedCritical, intendedTargetId, minimumDamage);
        CURRENT.set(context);
        return context;
    }

    public static boolean suppressAttackSounds() {
        AttackContext context = CURRENT.get();
        return context != null && context.suppressAttackSounds;
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    public static float scaleDamage(float original) {
        AttackContext context = CURRENT.get();
        if (context == null) {
            return original;
        }

        // For example, original 4 with multiplier 2 and a forced critical gives 4 × 2 × 1.5 = 12;
        // with minimum 15 the result is 15.
        return Math.max(context.minimumDamage, original * context.damageMultiplier
                * (context.forcedCritical ? 1.5F : 1.0F));
    }

    public static float scaleDamage(float original, int victimId) {
        AttackContext context = CURRENT.get();
        if (context == null) {
            return original;
        }

        // When a target is set, any other entity takes 0, and the minimum floor is skipped for it.
        if (context.intendedTargetId >= 0 && context.intendedTargetId != victimId) {
            return 0.0F;
        }

        return Math.max(context.minimumDamage, original * context.damageMultiplier
                * (context.forcedCritical ? 1.5F : 1.0F));
    }

    /**
     * Knockback uses only its multiplier; the target, the critical and the minimum do not apply.
     */
    public static float scaleKnockback(float original) {
        AttackContext context = CURRENT.get();
        return context == null ? original : original * context.knockbackMultiplier;
    }

    public static double scaleKnockback(double original) {
        AttackContext context = CURRENT.get();
        return context == null ? original : original * context.knockbackMultiplier;
    }

    @Override
    public void close() {
        // Clears the slot whichever instance is closed, so the next enter on this thread succeeds.
        CURRENT.remove();
    }
}
