/*
 * Keeps two kinds of per-render-state data for posing the player model: a visual step value, and a
 * snapshot of the poses of the six main body parts. begin clears both entries for a state.
 * setVisualStep and saveFinalPose record them, and visualStep and restoreFinalPose read them back
 * later. Both maps hold their keys weakly, so an entry lasts only as long as its render state
 * object is reachable.
 */
package com.raltetix.fabric;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class PlayerPosePipeline {
    private static final Map<LivingEntityRenderState, Float> VISUAL_STEPS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<AvatarRenderState, FinalPose> FINAL_POSES = Collections.synchronizedMap(new WeakHashMap<>());

    private PlayerPosePipeline() {
    }

    /**
     * Call this before recording new values for a state, so that values from an earlier use of the
     * same state object are not read back. Only avatar states can have a saved pose.
     */
    public static void begin(LivingEntityRenderState state) {
        VISUAL_STEPS.remove(state);
        if (state instanceof AvatarRenderState avatarState) {
            FINAL_POSES.remove(avatarState);
        }
    }

    public static void setVisualStep(LivingEntityRenderState state, float visualStep) {
        VISUAL_STEPS.put(state, visualStep);
    }

    /**
     * Returns 0 when no step has been recorded for this state since the last begin.
     */
    public static float visualStep(AvatarRenderState state) {
        return VISUAL_STEPS.getOrDefault(state, 0.0F);
    }

    /**
     * When nothing was saved, this returns false and leaves the model unchanged. Otherwise it
     * loads all six main part poses and zeroes the overlay parts, matching what saveFinalPose left
     * behind.
     */
    public static boolean restoreFinalPose(AvatarRenderState state, PlayerModel model) {
        FinalPose pose = FINAL_POSES.get(state);
        if (pose == null) {
            return false;
        }

        model.head.loadPose(pose.head());
        model.body.loadPose(pose.body());
        model.leftArm.loadPose(pose.leftArm());
        model.rightArm.loadPose(pose.rightArm());
        model.leftLeg.loadPose(pose.leftLeg());
        model.rightLeg.loadPose(pose.rightLeg());
        resetOverlayLocalPoses(model);
        return true;
    }

    public static void saveFinalPose(AvatarRenderState state, PlayerModel model) {
        // Overlay parts are zeroed before the snapshot, so the model ends in the same overlay
        // state that restoreFinalPose produces. The overlays themselves are never stored.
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
    ) {
    }
}
