package com.raltetix.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5603;
import net.minecraft.class_591;
import net.minecraft.class_742;

/**
 * Captures the final pose of every player model part for the player currently being rendered
 * and restores it on request.
 */
@Environment(EnvType.CLIENT)
public final class LegacyPlayerPosePipeline {
    /**
     * Holds the state of one player per thread. A later begin() replaces it.
     */
    private static final ThreadLocal<RenderPose> CURRENT = new ThreadLocal<>();

    private LegacyPlayerPosePipeline() {
    }

    /**
     * Starts tracking this player with no pose saved yet. Any pose saved for another player is
     * discarded.
     */
    public static void begin(class_742 player) {
        CURRENT.set(new RenderPose(player.method_5628(), null));
    }

    /**
     * Returns false and leaves the model unchanged unless a pose was saved for this same player id
     * since the last begin().
     */
    public static boolean restoreFinalPose(class_742 player, class_591<?> model) {
        RenderPose render = CURRENT.get();
        if (render == null || render.playerId != player.method_5628() || render.pose == null) return false;
        render.pose.load(model);
        return true;
    }

    public static void saveFinalPose(class_742 player, class_591<?> model) {
        RenderPose render = CURRENT.get();
        // Ignored unless begin() was called for this player on this thread. A second call
        // overwrites the pose saved earlier.
        if (render == null || render.playerId != player.method_5628()) return;
        // The record cannot be changed in place, so the whole entry is replaced.
        CURRENT.set(new RenderPose(player.method_5628(), FinalPose.capture(model)));
    }

    @Environment(EnvType.CLIENT)
    private record RenderPose(int playerId, FinalPose pose) {
    }

    @Environment(EnvType.CLIENT)
    private record FinalPose(
            class_5603 head,
            class_5603 body,
            class_5603 leftArm,
            class_5603 rightArm,
            class_5603 leftLeg,
            class_5603 rightLeg,
            class_5603 hat,
            class_5603 jacket,
            class_5603 leftSleeve,
            class_5603 rightSleeve,
            class_5603 leftPants,
            class_5603 rightPants) {
        /**
         * The twelve parts are captured in a fixed order. load() must restore each component to
         * the same field it was captured from.
         */
        private static FinalPose capture(class_591<?> model) {
            return new FinalPose(
                    model.field_3398.method_32084(),
                    model.field_3391.method_32084(),
                    model.field_27433.method_32084(),
                    model.field_3401.method_32084(),
                    model.field_3397.method_32084(),
                    model.field_3392.method_32084(),
                    model.field_3394.method_32084(),
                    model.field_3483.method_32084(),
                    model.field_3484.method_32084(),
                    model.field_3486.method_32084(),
                    model.field_3482.method_32084(),
                    model.field_3479.method_32084());
        }

        private void load(class_591<?> model) {
            model.field_3398.method_32085(head);
            model.field_3391.method_32085(body);
            model.field_27433.method_32085(leftArm);
            model.field_3401.method_32085(rightArm);
            model.field_3397.method_32085(leftLeg);
            model.field_3392.method_32085(rightLeg);
            model.field_3394.method_32085(hat);
            model.field_3483.method_32085(jacket);
            model.field_3484.method_32085(leftSleeve);
            model.field_3486.method_32085(rightSleeve);
            model.field_3482.method_32085(leftPants);
            model.field_3479.method_32085(rightPants);
        }
    }
}
