// Stand-in for the game's item pickup particle: the picked-up item's render state flying to the
// collector over three ticks.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ItemPickupParticle extends Particle {
    protected final EntityRenderState itemRenderState;
    protected final Entity target;
    protected int life;

    public ItemPickupParticle(ClientLevel level, EntityRenderState itemRenderState, Entity target, Vec3 targetPosition) {
        super(level, itemRenderState.x, itemRenderState.y, itemRenderState.z);
        this.itemRenderState = itemRenderState;
        this.target = target;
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
