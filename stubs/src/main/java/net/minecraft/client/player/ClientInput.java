// Stand-in for the game's movement input of the local player: which movement keys are held.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
