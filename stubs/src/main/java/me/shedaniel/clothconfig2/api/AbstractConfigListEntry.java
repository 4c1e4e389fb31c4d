// Stand-in for Cloth Config's config entry: a labelled value on the config screen that hands its
// value to its save consumer when the screen saves.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public abstract class AbstractConfigListEntry<T> {
    private final Component fieldName;
    private final Consumer<T> saveConsumer;
    private T value;
    private boolean editable = true;

    protected AbstractConfigListEntry(Component fieldName, T value, Consumer<T> saveConsumer) {
        this.fieldName = fieldName;
        this.value = value;
        this.saveConsumer = saveConsumer;
    }

    public Component getFieldName() {
        return this.fieldName;
    }

    public T getValue() {
        return this.value;
    }

    protected void setValue(T value) {
        this.value = value;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Hands the current value to the save consumer. */
    public void save() {
        if (this.saveConsumer != null) {
            this.saveConsumer.accept(this.value);
        }
    }

    /** A click on the entry's control; an entry that is not editable ignores it. */
    public void click() {
        if (this.editable) {
            onClick();
        }
    }

    /** What a click changes; by default nothing (text to type is not clicked in). */
    protected void onClick() {
    }

    /** The label and the value as the entry shows them. */
    public String displayText() {
        return this.fieldName.getString() + ": " + valueText();
    }

    protected String valueText() {
        return String.valueOf(this.value);
    }
}
