// Stand-in for Cloth Config's string dropdown entry: a text field whose value is typed or picked
// from a list of selections.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class StringDropdownEntry extends AbstractConfigListEntry<String> {
    public StringDropdownEntry(Component fieldName, String value, Consumer<String> saveConsumer) {
        super(fieldName, value, saveConsumer);
    }

    @Override
    protected String valueText() {
        return "\"" + getValue() + "\"";
    }
}
