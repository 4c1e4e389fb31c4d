// Stand-in for Cloth Config's whole-number slider entry: the value stays within the slider's range;
// a click steps it up by one, and past the maximum it starts again at the minimum.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class IntegerSliderEntry extends AbstractConfigListEntry<Integer> {
    private final int min;
    private final int max;

    public IntegerSliderEntry(Component fieldName, int value, int min, int max, Consumer<Integer> saveConsumer) {
        super(fieldName, Math.max(min, Math.min(max, value)), saveConsumer);
        this.min = min;
        this.max = max;
    }

    @Override
    protected void onClick() {
        setValue(getValue() >= this.max ? this.min : getValue() + 1);
    }

    @Override
    protected String valueText() {
        return getValue() + " (" + this.min + " to " + this.max + ")";
    }
}
