// Stand-in for NeoForge's pack finder event, posted on the mod bus once per pack type: each pack
// added is kept for the host, which loads the mod's folder of that path on every reload.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;

public final class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final List<Finder> finders = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return this.packType;
    }

    public void addPackFinders(Identifier packLocation, PackType packType, Component packName, PackSource packSource,
            boolean alwaysActive, Pack.Position packPosition) {
        this.finders.add(new Finder(packLocation, packType, packName, packSource, alwaysActive, packPosition));
    }

    public List<Finder> finders() {
        return List.copyOf(this.finders);
    }

    /** A pack in the mod's files: namespace is the mod id, path the folder. */
    public record Finder(Identifier packLocation, PackType packType, Component packName, PackSource packSource,
            boolean alwaysActive, Pack.Position packPosition) {
    }
}
