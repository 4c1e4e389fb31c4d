// Stand-in for the game's frame timer: how far the frame is between two ticks.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick = 1.0F;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return this.partialTick;
    }

}
