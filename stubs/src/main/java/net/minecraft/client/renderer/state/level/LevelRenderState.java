// Stand-in for the game's per-frame snapshot of the level for drawing: the camera and the blocks
// being broken.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

public class LevelRenderState {
    public CameraRenderState cameraRenderState = new CameraRenderState();
    public final List<BlockBreakingRenderState> blockBreakingRenderStates = new ArrayList<>();

    public void reset() {
        this.cameraRenderState = new CameraRenderState();
        this.blockBreakingRenderStates.clear();
    }
}
