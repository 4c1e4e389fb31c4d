// Stand-in for Cloth Config's text description entry: a line of text with no value.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class TextListEntry extends AbstractConfigListEntry<Void> {
    public TextListEntry(Component text) {
        super(text, null, null);
    }

    @Override
    public String displayText() {
        return getFieldName().getString();
    }
}
