// Stand-in for the game's item pickup particle: the picked-up item's render state flying to the
// collector over three ticks.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ItemPickupParticle extends Particle {
    protected final EntityRenderState itemRenderState;
    protected final Entity target;
    protected int life;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final RenderBuffers renderBuffers;
    private final Entity itemEntity;

    public ItemPickupParticle(ClientLevel level, EntityRenderState itemRenderState, Entity target, Vec3 targetPosition) {
        super(level, itemRenderState.x, itemRenderState.y, itemRenderState.z);
        this.itemRenderState = itemRenderState;
        this.target = target;
        // Only the older constructor sets the dispatcher, buffers and item entity that render
        // reads, so render works only on a particle built by that constructor.
        this.entityRenderDispatcher = null;
        this.renderBuffers = null;
        this.itemEntity = null;
    }

    /** The older version's particle: the item entity itself flies to the collector. */
    public ItemPickupParticle(EntityRenderDispatcher entityRenderDispatcher, RenderBuffers renderBuffers, ClientLevel level, Entity itemEntity,
            Entity target) {
        super(level, itemEntity.getX(), itemEntity.getY(), itemEntity.getZ());
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.renderBuffers = renderBuffers;
        this.itemEntity = itemEntity;
        this.itemRenderState = new EntityRenderState();
        this.target = target;
    }

    /** Draws the item entity on its way, between where it was and the collector. */
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
        float progress = (this.life + partialTick) / 3.0F;
        Vec3 to = this.target.getPosition(partialTick).add(0.0, this.target.getBbHeight() * 0.5, 0.0);
        Vec3 at = this.itemEntity.position().add(to.subtract(this.itemEntity.position()).scale(progress * progress));
        Vec3 cameraPos = camera.position();
        this.entityRenderDispatcher.render(this.itemEntity, at.x - cameraPos.x, at.y - cameraPos.y, at.z - cameraPos.z,
                this.itemEntity.getYRot(), partialTick, new PoseStack(), this.renderBuffers.bufferSource(), this.level.getMaxLocalRawBrightness(this.itemEntity.blockPosition()));
    }

    @Override
    public void tick() {
        if (++this.life == 3) {
            remove();
        }
    }

    @Override
    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }
}
