// Stand-in for Cloth Config's enum selector entry: a click moves to the next constant, after the
// last one back to the first; the value shows through the name provider.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class EnumListEntry<E extends Enum<E>> extends AbstractConfigListEntry<E> {
    private final Class<E> type;
    private final Function<E, Component> nameProvider;

    public EnumListEntry(Component fieldName, Class<E> type, E value, Function<E, Component> nameProvider, Consumer<E> saveConsumer) {
        super(fieldName, value, saveConsumer);
        this.type = type;
        this.nameProvider = nameProvider;
    }

    @Override
    protected void onClick() {
        E[] values = this.type.getEnumConstants();
        setValue(values[(getValue().ordinal() + 1) % values.length]);
    }

    @Override
    protected String valueText() {
        return this.nameProvider != null ? this.nameProvider.apply(getValue()).getString() : getValue().name();
    }
}
