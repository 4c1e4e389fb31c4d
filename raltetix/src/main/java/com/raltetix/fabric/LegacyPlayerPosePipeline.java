/*
 * Holds, per thread, the id of the player whose render is under way and, once saved, a snapshot of
 * the poses of twelve player model parts. begin starts a fresh record with no snapshot,
 * saveFinalPose replaces it with one that holds a capture, and restoreFinalPose loads that capture
 * back into a model. Save and restore both do nothing unless the player's id matches the one given
 * to begin, so a snapshot taken for one player is never loaded into another.
 */
package com.raltetix.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Captures the final pose of every player model part for the player currently being rendered
 * and restores it on request.
 */
@Environment(EnvType.CLIENT)
public final class LegacyPlayerPosePipeline {
    /**
     * Null on a thread until begin first runs there, and while null both save and restore return
     * at once.
     */
    private static final ThreadLocal<RenderPose> CURRENT = new ThreadLocal<>();

    private LegacyPlayerPosePipeline() {
    }

    public static void begin(AbstractClientPlayer player) {
        CURRENT.set(new RenderPose(player.getId(), null));
    }

    public static boolean restoreFinalPose(AbstractClientPlayer player, PlayerModel model) {
        RenderPose render = CURRENT.get();
        // Returns false and leaves the model untouched when begin was never called, the ids
        // differ, or nothing has been saved since the last begin.
        if (render == null || render.playerId != player.getId() || render.pose == null) return false;
        render.pose.load(model);
        return true;
    }

    public static void saveFinalPose(AbstractClientPlayer player, PlayerModel model) {
        RenderPose render = CURRENT.get();
        if (render == null || render.playerId != player.getId()) return;
        // RenderPose is an immutable record, so a new one replaces the old; a second save for the
        // same player overwrites the first.
        CURRENT.set(new RenderPose(player.getId(), FinalPose.capture(model)));
    }

    @Environment(EnvType.CLIENT)
    private record RenderPose(int playerId, FinalPose pose) {
    }

    @Environment(EnvType.CLIENT)
    private record FinalPose(
            PartPose head,
            PartPose body,
            PartPose leftArm,
            PartPose rightArm,
            PartPose leftLeg,
            PartPose rightLeg,
            PartPose hat,
            PartPose jacket,
            PartPose leftSleeve,
            PartPose rightSleeve,
            PartPose leftPants,
            PartPose rightPants) {
        /**
         * Arguments must follow the record's component order, since they are matched by position.
         */
        private static FinalPose capture(PlayerModel model) {
            return new FinalPose(
                    model.head.storePose(),
                    model.body.storePose(),
                    model.leftArm.storePose(),
                    model.rightArm.storePose(),
                    model.leftLeg.storePose(),
                    model.rightLeg.storePose(),
                    model.hat.storePose(),
                    model.jacket.storePose(),
                    model.leftSleeve.storePose(),
                    model.rightSleeve.storePose(),
                    model.leftPants.storePose(),
                    model.rightPants.storePose());
        }

        /**
         * Each part gets back the PartPose captured from the same part, undoing any changes made
         * to it after the save.
         */
        private void load(PlayerModel model) {
            model.head.loadPose(head);
            model.body.loadPose(body);
            model.leftArm.loadPose(leftArm);
            model.rightArm.loadPose(rightArm);
            model.leftLeg.loadPose(leftLeg);
            model.rightLeg.loadPose(rightLeg);
            model.hat.loadPose(hat);
            model.jacket.loadPose(jacket);
            model.leftSleeve.loadPose(leftSleeve);
            model.rightSleeve.loadPose(rightSleeve);
            model.leftPants.loadPose(leftPants);
            model.rightPants.loadPose(rightPants);
        }
    }
}
