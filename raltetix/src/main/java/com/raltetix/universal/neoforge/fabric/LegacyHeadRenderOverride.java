/*
 * Replaces the rotation of a player's head and hat parts with a view-facing orientation. register
 * stores a per-thread target for those two parts, and applyIfRegistered later converts the target
 * into a rotation local to whatever parent pose is on the stack, so the head ends up in the
 * desired world orientation. begin resets the table before a render.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Quaternionf;

/** Applies the view-facing head rotation to registered head parts, relative to their actual parent pose. */
public final class LegacyHeadRenderOverride {
    /**
     * Keys are compared by reference, so only the exact ModelPart instances passed to register
     * match; each render thread has its own table.
     */
    private static final ThreadLocal<Map<ModelPart, Target>> TARGETS =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private LegacyHeadRenderOverride() {
    }

    public static void begin() {
        TARGETS.get().clear();
    }

    public static void register(
            AbstractClientPlayer player,
            ModelPart head,
            ModelPart hat,
            float partialTick
    ) {
        Map<ModelPart, Target> targets = TARGETS.get();
        // Old entries are removed first, so a player who no longer qualifies leaves both parts
        // unregistered rather than keeping a stale target.
        targets.remove(head);
        targets.remove(hat);
        if (!usesUprightParentOverride(player.isSwimming(), player.isFallFlying())) {
            return;
        }
        Quaternionf finalRotation = RalteTixAnimations.viewFacingHeadFinalRotation(player);
        if (finalRotation == null) return;
        // Head and hat share one Target, so both layers rotate identically.
        Target target = new Target(
                RalteTixAnimations.effectiveRendererBodyYaw(player, partialTick),
                finalRotation
        );
        targets.put(head, target);
        targets.put(hat, target);
    }

    /** Swimming and fall flying are excluded from the head override. */
    static boolean usesUprightParentOverride(boolean swimming, boolean fallFlying) {
        return !swimming && !fallFlying;
    }

    /**
     * Returns false, leaving the pose untouched, when the part is unregistered or the computed
     * rotation is not finite; true means the translation, rotation and any scale have been pushed.
     */
    public static boolean applyIfRegistered(ModelPart part, PoseStack pose) {
        Target target = TARGETS.get().get(part);
        if (target == null) return false;

        Quaternionf actualParent = pose.last().pose()
                .getUnnormalizedRotation(new Quaternionf()).normalize();
        // Rebuilds the renderer's model basis: yaw by 180 minus body yaw, then a half turn about
        // Z. For a body yaw of 30 degrees this gives a 150-degree Y rotation.
        Quaternionf vanillaModelBasis = new Quaternionf()
                .rotationY((float) Math.toRadians(180.0F - target.bodyYaw))
                .rotateZ(3.1415927F);
        Quaternionf desiredWorld = vanillaModelBasis.mul(new Quaternionf(target.finalRotation)).normalize();
        // Solves parent × local = desired by pre-multiplying with the parent's inverse, which for
        // a normalized quaternion is its conjugate.
        Quaternionf local = actualParent.conjugate().mul(desiredWorld).normalize();
        if (!Float.isFinite(local.x) || !Float.isFinite(local.y)
                || !Float.isFinite(local.z) || !Float.isFinite(local.w)) {
            return false;
        }

        // Part offsets are in model pixels, so dividing by 16 converts them to block units. The
        // part's own rotation angles are not applied; local takes their place.
        pose.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
        pose.mulPose(local);
        if (part.xScale != 1.0F || part.yScale != 1.0F || part.zScale != 1.0F) {
            pose.scale(part.xScale, part.yScale, part.zScale);
        }
        return true;
    }

    private record Target(float bodyYaw, Quaternionf finalRotation) {
    }
}
