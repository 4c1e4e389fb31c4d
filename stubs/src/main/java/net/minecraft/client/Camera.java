// Stand-in for the game's camera: where it is and where it looks, placed at the camera entity's
// eyes each frame.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private Entity entity;

    public Vec3 getPosition() {
        return this.position;
    }

    public Vec3 position() {
        return this.position;
    }

    public float getXRot() {
        return this.xRot;
    }

    public float getYRot() {
        return this.yRot;
    }

    /** Follows the entity: at its eyes, looking where it looks. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        alignWithEntity(partialTick);
    }

    private void alignWithEntity(float partialTick) {
        setRotation(this.entity.getYRot(), this.entity.getXRot());
        Vec3 eyes = this.entity.getEyePosition(partialTick);
        setPosition(eyes.x, eyes.y, eyes.z);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }
}
