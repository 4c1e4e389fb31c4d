// Stand-in for the game's per-frame camera snapshot.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
