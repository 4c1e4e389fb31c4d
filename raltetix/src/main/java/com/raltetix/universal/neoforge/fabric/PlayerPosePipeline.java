/*
 * Records, per render state, a visual step value and a snapshot of the six main player model
 * parts, so a later render pass can put the model back into that pose. begin() clears both entries
 * for a state. setVisualStep() and saveFinalPose() fill them, and visualStep() and
 * restoreFinalPose() read them back. The overlay layers are never stored; they are zeroed on both
 * save and restore.
 */
package com.raltetix.universal.neoforge.fabric;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Stores per-render-state visual steps and final player poses so that a saved
 * pose can be reapplied to the model later.
 */
public final class PlayerPosePipeline {
    /**
     * Weak keys let an entry vanish once its render state is no longer referenced; the
     * synchronized wrapper guards each single map call.
     */
    private static final Map<LivingEntityRenderState, Float> VISUAL_STEPS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<AvatarRenderState, FinalPose> FINAL_POSES = Collections.synchronizedMap(new WeakHashMap<>());

    private PlayerPosePipeline() {}

    public static void begin(LivingEntityRenderState state) {
        // Clearing here keeps values saved for an earlier use of the same state object from being
        // read back.
        VISUAL_STEPS.remove(state);
        if (state instanceof AvatarRenderState avatar) FINAL_POSES.remove(avatar);
    }

    public static void setVisualStep(LivingEntityRenderState state, float step) {
        VISUAL_STEPS.put(state, step);
    }

    public static float visualStep(AvatarRenderState state) {
        // States with no recorded step read as 0.
        return VISUAL_STEPS.getOrDefault(state, 0.0F);
    }

    public static boolean restoreFinalPose(AvatarRenderState state, PlayerModel model) {
        FinalPose pose = FINAL_POSES.get(state);
        // False tells the caller that nothing was saved for this state since the last begin(), and
        // the model is left untouched.
        if (pose == null) return false;
        model.head.loadPose(pose.head);
        model.body.loadPose(pose.body);
        model.leftArm.loadPose(pose.leftArm);
        model.rightArm.loadPose(pose.rightArm);
        model.leftLeg.loadPose(pose.leftLeg);
        model.rightLeg.loadPose(pose.rightLeg);
        resetOverlayLocalPoses(model);
        return true;
    }

    public static void saveFinalPose(AvatarRenderState state, PlayerModel model) {
        // Overlays are zeroed before the snapshot, so a saved pose pairs with overlays at rest,
        // which is also what restoreFinalPose() leaves behind.
        resetOverlayLocalPoses(model);
        FINAL_POSES.put(state, new FinalPose(
            model.head.storePose(),
            model.body.storePose(),
            model.leftArm.storePose(),
            model.rightArm.storePose(),
            model.leftLeg.storePose(),
            model.rightLeg.storePose()
        ));
    }

    /** Resets the overlay layers to a zero pose relative to their parents. */
    public static void resetOverlayLocalPoses(PlayerModel model) {
        model.hat.loadPose(PartPose.ZERO);
        model.jacket.loadPose(PartPose.ZERO);
        model.leftSleeve.loadPose(PartPose.ZERO);
        model.rightSleeve.loadPose(PartPose.ZERO);
        model.leftPants.loadPose(PartPose.ZERO);
        model.rightPants.loadPose(PartPose.ZERO);
    }

    private record FinalPose(
        PartPose head,
        PartPose body,
        PartPose leftArm,
        PartPose rightArm,
        PartPose leftLeg,
        PartPose rightLeg
    ) {}
}
