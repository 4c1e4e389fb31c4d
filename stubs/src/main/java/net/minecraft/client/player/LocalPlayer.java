// Stand-in for the game's local (controlled) player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input = new ClientInput();

    /** Drops the held item (the whole stack, or one); false with nothing in hand. */
    public boolean drop(boolean dropStack) {
        if (getMainHandItem().isEmpty()) {
            return false;
        }
        host.Host.instance().dropFromClient(this, dropStack);
        return true;
    }

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
