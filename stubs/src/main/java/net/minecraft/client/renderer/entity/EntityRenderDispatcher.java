// Stand-in for the game's entity render dispatcher: the renderer of each kind of entity (players
// get the player renderer), and the hitbox switch.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final AvatarRenderer playerRenderer;
    private boolean renderHitBoxes;
    private org.joml.Matrix4f lastPose = new org.joml.Matrix4f();

    public EntityRenderDispatcher() {
        this.playerRenderer = new AvatarRenderer(new EntityRendererProvider.Context(this, new ItemModelResolver()), false);
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        return state instanceof AvatarRenderState ? (EntityRenderer<?, ? super S>) (EntityRenderer<?, ?>) this.playerRenderer : null;
    }

    public AvatarRenderer getPlayerRenderer() {
        return this.playerRenderer;
    }

    /** Whether the entity is drawn this frame: when its box is in view. */
    public boolean shouldRender(Entity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum.isVisible(entity.getBoundingBox());
    }

    /** The older version's entry: an entity drawn at a camera-relative position; its pose is kept (nothing is drawn). */
    public void render(Entity entity, double x, double y, double z, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light) {
        this.lastPose = new org.joml.Matrix4f(poseStack.last().pose());
    }

    public org.joml.Matrix4f lastPose() {
        return this.lastPose;
    }

    public boolean shouldRenderHitBoxes() {
        return this.renderHitBoxes;
    }

}
