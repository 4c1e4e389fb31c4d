/*
 * Lets a LevelRenderState carry mining snapshots from extract to submit, which cast the state to
 * this interface.
 */
package com.raltetix.universal.neoforge.fabric;

import java.util.List;

public interface MiningFeedbackRenderState {
    List<MiningBlockFeedbackRenderer.Snapshot> ralteTix$miningBlocks();

    void ralteTix$setMiningBlocks(List<MiningBlockFeedbackRenderer.Snapshot> value);
}
