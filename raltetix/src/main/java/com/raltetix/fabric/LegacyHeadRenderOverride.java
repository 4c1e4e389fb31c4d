/*
 * Keeps a per-thread table, keyed by part identity, of head and hat parts that should end up at a
 * set world orientation, and lets the renderer apply that orientation when it draws such a part.
 * begin empties the table. register first drops any old entries for the two parts, then adds one
 * shared Target for both, but only when the player is neither swimming nor fall flying and a final
 * rotation is available. applyIfRegistered looks the part up and, on a hit, writes the offset,
 * rotation and scale into the pose stack.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Quaternionf;

/**
 * Applies a final head orientation to registered head and hat parts, compensating for the
 * rotation already present in the part's parent matrix.
 */
@Environment(EnvType.CLIENT)
public final class LegacyHeadRenderOverride {
    /**
     * IdentityHashMap matches parts by reference, so two distinct ModelPart objects never share an
     * entry; the ThreadLocal gives each thread its own table.
     */
    private static final ThreadLocal<Map<ModelPart, Target>> TARGETS =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private LegacyHeadRenderOverride() {
    }

    public static void begin() {
        // Clears only the calling thread's table, so parts registered earlier on this thread are
        // no longer overridden.
        TARGETS.get().clear();
    }

    public static void register(AbstractClientPlayer player, ModelPart head, ModelPart hat, float partialTick) {
        Map<ModelPart, Target> targets = TARGETS.get();
        // Both parts are removed before the early returns, so a target from an earlier register
        // call never lingers for them.
        targets.remove(head);
        targets.remove(hat);
        if (!usesUprightParentOverride(player.isSwimming(), player.isFallFlying())) {
            return;
        }
        Quaternionf finalRotation = RalteTixAnimations.viewFacingHeadFinalRotation(player);
        if (finalRotation == null) return;
        Target target = new Target(RalteTixAnimations.effectiveRendererBodyYaw(player, partialTick), finalRotation);
        targets.put(head, target);
        targets.put(hat, target);
    }

    /**
     * True only when both flags are false; swimming=true or fallFlying=true gives false.
     */
    static boolean usesUprightParentOverride(boolean swimming, boolean fallFlying) {
        return !(swimming || fallFlying);
    }

    /**
     * Replaces the part's own rotation with one that, combined with its actual parent matrix,
     * yields the registered world orientation. Returns false if the part is not registered or the
     * result is not finite.
     */
    public static boolean applyIfRegistered(ModelPart part, PoseStack poseStack) {
        Target target = TARGETS.get().get(part);
        if (target == null) return false;

        // The parent matrix may carry scale, so its extracted rotation is normalized before it is
        // inverted below.
        Quaternionf actualParent = poseStack.last().pose().getUnnormalizedRotation(new Quaternionf()).normalize();
        // Builds the model's base orientation as a yaw of (180 - bodyYaw) degrees followed by a
        // half turn about Z; with bodyYaw 90 the yaw part is 90 degrees.
        Quaternionf vanillaModelBasis = new Quaternionf().rotationY((float) Math.toRadians(180.0F - target.bodyYaw)).rotateZ((float) Math.PI);
        Quaternionf desiredWorld = vanillaModelBasis.mul(new Quaternionf(target.finalRotation)).normalize();
        // For a unit quaternion the conjugate is the inverse, so parent * local equals
        // desiredWorld and the parent's rotation is cancelled out.
        Quaternionf local = actualParent.conjugate().mul(desiredWorld).normalize();
        if (!Float.isFinite(local.x) || !Float.isFinite(local.y) || !Float.isFinite(local.z) || !Float.isFinite(local.w)) {
            return false;
        }
        // Part offsets are in pixels and are divided by 16 to get blocks: x=8 becomes 0.5.
        poseStack.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
        poseStack.mulPose(local);
        if (part.xScale != 1.0F || part.yScale != 1.0F || part.zScale != 1.0F) {
            poseStack.scale(part.xScale, part.yScale, part.zScale);
        }
        return true;
    }

    @Environment(EnvType.CLIENT)
    private record Target(float bodyYaw, Quaternionf finalRotation) {
    }
}
