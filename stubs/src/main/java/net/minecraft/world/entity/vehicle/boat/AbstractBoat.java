// Stand-in for the game's boat.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {
    private final boolean[] paddles = new boolean[2];
    private Entity controllingPassenger;

    protected AbstractBoat(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Entity getControllingPassenger() {
        return this.controllingPassenger;
    }

    public void setControllingPassenger(Entity passenger) {
        this.controllingPassenger = passenger;
    }

    public boolean getPaddleState(int side) {
        return this.paddles[side];
    }

    public void setPaddleState(boolean left, boolean right) {
        this.paddles[0] = left;
        this.paddles[1] = right;
    }
}
