/*
 * Keeps one player's final model pose per thread during a render. begin marks the player being
 * rendered, saveFinalPose snapshots twelve model parts for that same player, and restoreFinalPose
 * writes the snapshot back onto a model. Calls must come in that order for one player id.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;

/** Stores and restores a player's final model pose for the current render. */
public final class LegacyPlayerPosePipeline {
    /**
     * Holds at most one render at a time; a later begin discards any earlier snapshot.
     */
    private static final ThreadLocal<RenderPose> CURRENT = new ThreadLocal<>();

    private LegacyPlayerPosePipeline() {
    }

    public static void begin(AbstractClientPlayer player) {
        CURRENT.set(new RenderPose(player.getId(), null));
    }

    /**
     * Returns false and changes nothing when begin was never called, the ids differ, or no pose
     * has been saved yet.
     */
    public static boolean restoreFinalPose(AbstractClientPlayer player, PlayerModel<?> model) {
        RenderPose render = CURRENT.get();
        if (render == null || render.playerId != player.getId() || render.pose == null) return false;
        render.pose.load(model);
        return true;
    }

    public static void saveFinalPose(AbstractClientPlayer player, PlayerModel<?> model) {
        RenderPose render = CURRENT.get();
        if (render == null || render.playerId != player.getId()) return;
        // RenderPose is immutable, so a fresh record replaces the old one; saving twice keeps only
        // the latest capture.
        CURRENT.set(new RenderPose(player.getId(), FinalPose.capture(model)));
    }

    private record RenderPose(int playerId, FinalPose pose) {
    }

    /**
     * Covers the head, body, limbs and their outer layers; any other parts of the model are
     * neither saved nor restored.
     */
    private record FinalPose(
            PartPose head, PartPose body,
            PartPose leftArm, PartPose rightArm,
            PartPose leftLeg, PartPose rightLeg,
            PartPose hat, PartPose jacket,
            PartPose leftSleeve, PartPose rightSleeve,
            PartPose leftPants, PartPose rightPants
    ) {
        private static FinalPose capture(PlayerModel<?> model) {
            return new FinalPose(
                    model.head.storePose(), model.body.storePose(),
                    model.leftArm.storePose(), model.rightArm.storePose(),
                    model.leftLeg.storePose(), model.rightLeg.storePose(),
                    model.hat.storePose(), model.jacket.storePose(),
                    model.leftSleeve.storePose(), model.rightSleeve.storePose(),
                    model.leftPants.storePose(), model.rightPants.storePose()
            );
        }

        private void load(PlayerModel<?> model) {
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
