// Stand-in for the game's boat.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {
    /**
     * Never set here: paddles stay false, unlike the game's boat.
     */
    private final boolean[] paddles = new boolean[2];
    private Entity controllingPassenger;

    protected AbstractBoat(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Entity getControllingPassenger() {
        return this.controllingPassenger;
    }


    public boolean getPaddleState(int side) {
        return this.paddles[side];
    }

}
