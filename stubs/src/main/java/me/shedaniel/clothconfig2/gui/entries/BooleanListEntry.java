// Stand-in for Cloth Config's on/off entry: a click flips the value.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class BooleanListEntry extends AbstractConfigListEntry<Boolean> {
    public BooleanListEntry(Component fieldName, boolean value, Consumer<Boolean> saveConsumer) {
        super(fieldName, value, saveConsumer);
    }

    @Override
    protected void onClick() {
        setValue(!getValue());
    }
}
