// Stand-in for the game's per-frame snapshot of a player.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
    public net.minecraft.world.entity.player.PlayerSkin skin;
}
