// Stand-in for NeoForge's server reload listener event, posted on the game bus at each data
// reload: the listeners added, in order, with their ids.
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public final class AddServerReloadListenersEvent extends Event {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (this.listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Reload listener " + id + " is already added");
        }
    }

    public Map<Identifier, PreparableReloadListener> listeners() {
        return Collections.unmodifiableMap(this.listeners);
    }
}
