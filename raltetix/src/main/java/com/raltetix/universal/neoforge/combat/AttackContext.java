/*
 * Holds per-thread attack modifiers that static methods read back while one attack call runs. A
 * caller opens a context with enter, ideally in try-with-resources, then performs the attack, and
 * close clears the thread's slot. Each static query returns the unchanged value, or false, when no
 * context is set. Only one context may be open per thread at a time.
 */
package com.raltetix.universal.neoforge.combat;

/** Thread-local scaling applied around one attack call. */
public final class AttackContext implements AutoCloseable {
    /**
     * There is one slot per thread, so attacks processed on different threads never see each
     * other's modifiers.
     */
    private static final ThreadLocal<AttackContext> CURRENT = new ThreadLocal<>();

    private final float damageMultiplier;
    private final float knockbackMultiplier;
    private final boolean suppressAttackSounds;
    private final boolean forcedCritical;
    /**
     * A negative value, with -1 as the default, lets any victim take damage; otherwise only the
     * entity with this id takes damage.
     */
    private final int intendedTargetId;
    /**
     * Floor for scaled damage; the default 0 leaves results from non-negative multipliers
     * unchanged.
     */
    private final float minimumDamage;

    private AttackContext(float damageMultiplier, float knockbackMultiplier, boolean suppressAttackSounds, boolean forcedCritical, int intendedTargetId, float minimumDamage) {
        this.damageMultiplier = damageMultiplier;
        this.knockbackMultiplier = knockbackMultiplier;
        this.suppressAttackSounds = suppressAttackSounds;
        this.forcedCritical = forcedCritical;
        this.intendedTargetId = intendedTargetId;
        this.minimumDamage = minimumDamage;
    }

    /**
     * The shorter overloads fill the remaining fields with defaults: no sound suppression, no
     * forced critical, target id -1 and minimum damage 0.
     */
    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier) {
        return enter(damageMultiplier, knockbackMultiplier, false, false, -1, 0.0F);
    }

    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier, boolean suppressAttackSounds) {
        return enter(damageMultiplier, knockbackMultiplier, suppressAttackSounds, false, -1, 0.0F);
    }

    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier, boolean suppressAttackSounds, boolean forcedCritical) {
        return enter(damageMultiplier, knockbackMultiplier, suppressAttackSounds, forcedCritical, -1, 0.0F);
    }

    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier, boolean suppressAttackSounds, boolean forcedCritical, int intendedTargetId) {
        return enter(damageMultiplier, knockbackMultiplier, suppressAttackSounds, forcedCritical, intendedTargetId, 0.0F);
    }

    public static AttackContext enter(float damageMultiplier, float knockbackMultiplier, boolean suppressAttackSounds, boolean forcedCritical, int intendedTargetId, float minimumDamage) {
        if (CURRENT.get() != null) {
            // Contexts are not re-entrant.
            throw new IllegalStateException("Nested Vivid Move attack context");
        }
        AttackContext context = new AttackContext(
                damageMultiplier, knockbackMultiplier, suppressAttackSounds, forcedCritical, intendedTargetId, minimumDamage);
        // The context is published before returning so code run during the attack sees it; the
        // caller must close it, or later enter calls on this thread will throw.
        CURRENT.set(context);
        return context;
    }

    /** True while the current thread's context suppresses attack sounds. */
    public static boolean suppressAttackSounds() {
        AttackContext context = CURRENT.get();
        return context != null && context.suppressAttackSounds;
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    /**
     * Example: with original 4, multiplier 1.5 and a forced critical, the result is 4 × 1.5 × 1.5
     * = 9, which is then raised to minimumDamage if that is larger, say 10.
     */
    public static float scaleDamage(float original) {
        AttackContext context = CURRENT.get();
        if (context == null) {
            return original;
        }
        return Math.max(context.minimumDamage, original * context.damageMultiplier * (context.forcedCritical ? 1.5F : 1.0F));
    }

    public static float scaleDamage(float original, int victimId) {
        AttackContext context = CURRENT.get();
        if (context == null) {
            return original;
        }
        // With id 7 set, a hit on victim 7 is scaled as in the one-argument version, while a hit
        // on victim 9 returns 0 before the minimum is applied.
        if (context.intendedTargetId >= 0 && context.intendedTargetId != victimId) {
            // Only the intended target takes damage from this context.
            return 0.0F;
        }
        return Math.max(context.minimumDamage, original * context.damageMultiplier * (context.forcedCritical ? 1.5F : 1.0F));
    }

    public static float scaleKnockback(float original) {
        AttackContext context = CURRENT.get();
        return context == null ? original : original * context.knockbackMultiplier;
    }

    /**
     * Applies the same knockback scaling for callers working in double; the float multiplier is
     * widened to double.
     */
    public static double scaleKnockback(double original) {
        AttackContext context = CURRENT.get();
        return context == null ? original : original * context.knockbackMultiplier;
    }

    @Override
    public void close() {
        // Removes whatever context the current thread holds, without checking that it is this
        // instance, so that a fresh enter can succeed afterwards.
        CURRENT.remove();
    }
}
