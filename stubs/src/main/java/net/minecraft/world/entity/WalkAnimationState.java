// Stand-in for the game's limb swing state: how fast the limbs swing and how far they have swung.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    public void update(float targetSpeed) {
        this.speed += (targetSpeed - this.speed) * 0.4F;
        this.position += this.speed;
    }

    public float speed() {
        return this.speed;
    }

    public float position() {
        return this.position;
    }
}
