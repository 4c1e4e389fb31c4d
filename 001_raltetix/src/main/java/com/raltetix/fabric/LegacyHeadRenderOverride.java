package com.raltetix.fabric;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Quaternionf;

/**
 * Applies a final head orientation to registered head and hat parts, compensating for the
 * rotation already present in the part's parent matrix.
 */
@Environment(EnvType.CLIENT)
public final class LegacyHeadRenderOverride {
    /**
     * Keyed by object identity rather than equals(), and kept per thread, so each thread sees only
     * its own registrations.
     */
    private static final ThreadLocal<Map<class_630, Target>> TARGETS =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private LegacyHeadRenderOverride() {
    }

    /**
     * Call this before each render pass so that no target survives into the next pass.
     */
    public static void begin() {
        TARGETS.get().clear();
    }

    public static void register(class_742 player, class_630 head, class_630 hat, float partialTick) {
        Map<class_630, Target> targets = TARGETS.get();
        // Entries are removed first, so a player who fails the checks below leaves no target from
        // an earlier call on these same parts.
        targets.remove(head);
        targets.remove(hat);
        if (!usesUprightParentOverride(player.method_5681(), player.method_6128())) {
            return;
        }
        Quaternionf finalRotation = RalteTixAnimations.viewFacingHeadFinalRotation(player);
        if (finalRotation == null) return;
        Target target = new Target(RalteTixAnimations.effectiveRendererBodyYaw(player, partialTick), finalRotation);
        targets.put(head, target);
        targets.put(hat, target);
    }

    /**
     * Swimming or fall-flying players keep the default head handling. Every other pose gets the
     * override.
     */
    static boolean usesUprightParentOverride(boolean swimming, boolean fallFlying) {
        return !(swimming || fallFlying);
    }

    /**
     * Replaces the part's own rotation with one that, combined with its actual parent matrix,
     * yields the registered world orientation. Returns false if the part is not registered or the
     * result is not finite.
     */
    public static boolean applyIfRegistered(class_630 part, class_4587 poseStack) {
        Target target = TARGETS.get().get(part);
        if (target == null) return false;

        // Normalized because getUnnormalizedRotation keeps any scale present in the matrix.
        Quaternionf actualParent = poseStack.method_23760().method_23761().getUnnormalizedRotation(new Quaternionf()).normalize();
        // With bodyYaw 30, the basis turns 150 degrees around Y and then a half turn around Z.
        Quaternionf vanillaModelBasis = new Quaternionf().rotationY((float) Math.toRadians(180.0F - target.bodyYaw)).rotateZ((float) Math.PI);
        Quaternionf desiredWorld = vanillaModelBasis.mul(new Quaternionf(target.finalRotation)).normalize();
        // local = conjugate(parent) * desired, so parent * local gives the desired world rotation.
        // The conjugate is the inverse only for the unit quaternion normalized above.
        Quaternionf local = actualParent.conjugate().mul(desiredWorld).normalize();
        // A degenerate parent matrix can produce NaN. Returning here leaves poseStack untouched.
        if (!Float.isFinite(local.x) || !Float.isFinite(local.y) || !Float.isFinite(local.z) || !Float.isFinite(local.w)) {
            return false;
        }
        // Offsets are divided by 16, so a value of 24 becomes a translation of 1.5.
        poseStack.method_46416(part.field_3657 / 16.0F, part.field_3656 / 16.0F, part.field_3655 / 16.0F);
        poseStack.method_22907(local);
        // The scale step is skipped when all three factors are exactly 1.
        if (part.field_37938 != 1.0F || part.field_37939 != 1.0F || part.field_37940 != 1.0F) {
            poseStack.method_22905(part.field_37938, part.field_37939, part.field_37940);
        }
        return true;
    }

    @Environment(EnvType.CLIENT)
    private record Target(float bodyYaw, Quaternionf finalRotation) {
    }
}
