// Stand-in for Cloth Config's config category: a named tab of entries in the order they were added.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ConfigCategory {
    private final Component name;
    private final List<AbstractConfigListEntry<?>> entries = new ArrayList<>();

    ConfigCategory(Component name) {
        this.name = name;
    }

    public Component getName() {
        return this.name;
    }

    public ConfigCategory addEntry(AbstractConfigListEntry<?> entry) {
        this.entries.add(entry);
        return this;
    }

    public List<AbstractConfigListEntry<?>> getEntries() {
        return Collections.unmodifiableList(this.entries);
    }
}
