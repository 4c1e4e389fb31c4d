// Stand-in for the game's per-frame snapshot of a living entity.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public boolean isUsingItem;
    public float walkAnimationSpeed;
    public float deathTime;
    public boolean hasRedOverlay;
}
