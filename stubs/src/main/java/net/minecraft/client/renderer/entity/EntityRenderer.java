// Stand-in for the game's entity renderer: it makes the render state an entity is drawn from.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState();

    /** Where the entity is drawn from, relative to its position. */
    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }
}
