// Stand-in for the game renderer: the view bob applied to the camera pose (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.CameraRenderState;

public class GameRenderer {
    /** Without walking there is no bob, so the pose is left as it is. */
    public void bobView(CameraRenderState camera, PoseStack poseStack) {
    }
}
