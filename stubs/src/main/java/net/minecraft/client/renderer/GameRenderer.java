// Stand-in for the game renderer: the main camera, the field of view, and the view bob applied to
// the camera pose (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private double fov = 70.0;

    public Camera mainCamera() {
        return this.mainCamera;
    }

    /** The options' field of view (70 degrees unless set). */
    public double getFov(Camera camera, float partialTick, boolean changingFov) {
        return this.fov;
    }


    /** Without walking there is no bob, so the pose is left as it is. */
    public void bobView(CameraRenderState camera, PoseStack poseStack) {
    }
}
