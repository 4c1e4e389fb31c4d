/*
 * Decides whether an entity should show a rowing pose: only the boat's controlling passenger
 * qualifies, with the local player rowing while any movement key is held and other entities while
 * either boat paddle is active.
 */
package com.raltetix.fabric;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public final class BoatRowingAnimation {
    private BoatRowingAnimation() {
    }

    public static boolean isRowing(Entity entity) {
        if (!(entity.getVehicle() instanceof AbstractBoat boat) || boat.getControllingPassenger() != entity) {
            return false;
        }
        if (entity instanceof LocalPlayer player) {
            return player.input.keyPresses.forward()
                    || player.input.keyPresses.backward()
                    || player.input.keyPresses.left()
                    || player.input.keyPresses.right();
        }
        return boat.getPaddleState(0) || boat.getPaddleState(1);
    }
}
