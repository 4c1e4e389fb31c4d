package com.raltetix.universal.neoforge.fabric;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;

public final class BoatRowingAnimation {

	private BoatRowingAnimation() {
	}

	/**
	 * Only the passenger steering the boat can row; other passengers always return false.
	 */
	public static boolean isRowing(Entity rider) {
		if (rider.getVehicle() instanceof Boat boat && boat.getControllingPassenger() == rider) {
			// The local player's input is read directly; other riders rely on the synced paddle state
			if (rider instanceof LocalPlayer localPlayer) {
				return localPlayer.input.up || localPlayer.input.down || localPlayer.input.left
						|| localPlayer.input.right;
			}
			// Either paddle moving counts, so turning with a single paddle still animates.
			return boat.getPaddleState(0) || boat.getPaddleState(1);
		}
		return false;
	}
}
