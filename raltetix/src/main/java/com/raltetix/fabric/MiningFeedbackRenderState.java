/*
 * Lets a render state carry the list of mining block snapshots to draw.
 */
package com.raltetix.fabric;

import java.util.List;

public interface MiningFeedbackRenderState {
    List<MiningBlockFeedbackRenderer.Snapshot> ralteTix$miningBlocks();

    void ralteTix$setMiningBlocks(List<MiningBlockFeedbackRenderer.Snapshot> miningBlocks);
}
