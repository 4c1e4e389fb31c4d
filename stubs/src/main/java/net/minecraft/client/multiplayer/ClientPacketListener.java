// Stand-in for the game's client connection to the server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
