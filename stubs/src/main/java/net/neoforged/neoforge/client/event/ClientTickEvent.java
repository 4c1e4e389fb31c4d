// Stand-in for NeoForge's client tick events, posted on the game bus: Post after the client's
// tick work.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static final class Post extends ClientTickEvent {
    }
}
