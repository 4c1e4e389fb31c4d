// Stand-in for NeoForge's key mapping registration event, posted on the mod bus: the mappings
// that join the game's controls, in order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public final class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        this.mappings.add(mapping);
    }

    public List<KeyMapping> mappings() {
        return List.copyOf(this.mappings);
    }
}
