// Stand-in for the game's client connection to the server: the packets it handles.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

public class ClientPacketListener {
    /** The server moved the local player: it is put where the packet says. */
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        var player = Minecraft.getInstance().player;
        if (player != null) {
            player.setPos(packet.position().x, packet.position().y, packet.position().z);
            player.setYRot(packet.yRot());
            player.setXRot(packet.xRot());
        }
    }
}
