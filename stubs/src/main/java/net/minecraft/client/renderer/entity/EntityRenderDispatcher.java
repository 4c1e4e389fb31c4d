// Stand-in for the game's entity render dispatcher: the renderer of each kind of entity (players
// get the player renderer), the frame's two steps (a render state extracted from an entity, then
// submitted at its camera-relative position), and the hitbox switch.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private final AvatarRenderer playerRenderer;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
    private boolean renderHitBoxes;
    private org.joml.Matrix4f lastPose = new org.joml.Matrix4f();

    public EntityRenderDispatcher() {
        this.playerRenderer = new AvatarRenderer(new EntityRendererProvider.Context(this, new ItemModelResolver()), false);
        this.renderers = Map.of(EntityType.PLAYER, this.playerRenderer, EntityType.OAK_BOAT, new BoatRenderer(),
                EntityType.MINECART, new MinecartRenderer());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) this.renderers.get(entity.getType());
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        return (EntityRenderer<?, ? super S>) (state instanceof AvatarRenderState ? this.playerRenderer : this.renderers.get(state.entityType));
    }

    public AvatarRenderer getPlayerRenderer() {
        return this.playerRenderer;
    }

    /** The render state the entity's renderer makes and fills for this frame. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        EntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Submits the state through its renderer, moved to its camera-relative position and offset. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack poseStack,
            SubmitNodeCollector collector) {
        EntityRenderer renderer = getRenderer(state);
        Vec3 offset = renderer.getRenderOffset(state);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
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
