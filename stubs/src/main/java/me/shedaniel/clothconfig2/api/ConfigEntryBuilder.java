// Stand-in for Cloth Config's entry builder: starts a builder for each kind of entry; each builder
// keeps what it is told and builds the entry.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import me.shedaniel.clothconfig2.gui.entries.EnumListEntry;
import me.shedaniel.clothconfig2.gui.entries.IntegerSliderEntry;
import me.shedaniel.clothconfig2.gui.entries.StringDropdownEntry;
import me.shedaniel.clothconfig2.gui.entries.StringListEntry;
import me.shedaniel.clothconfig2.gui.entries.TextListEntry;
import net.minecraft.network.chat.Component;

public class ConfigEntryBuilder {
    public BooleanToggleBuilder startBooleanToggle(Component fieldName, boolean value) {
        return new BooleanToggleBuilder(fieldName, value);
    }

    public IntSliderBuilder startIntSlider(Component fieldName, int value, int min, int max) {
        return new IntSliderBuilder(fieldName, value, min, max);
    }

    public <E extends Enum<E>> EnumSelectorBuilder<E> startEnumSelector(Component fieldName, Class<E> type, E value) {
        return new EnumSelectorBuilder<>(fieldName, type, value);
    }

    public TextDescriptionBuilder startTextDescription(Component text) {
        return new TextDescriptionBuilder(text);
    }

    public StringDropdownBuilder startStringDropdownMenu(Component fieldName, String value) {
        return new StringDropdownBuilder(fieldName, value);
    }

    public StringListBuilder startStrList(Component fieldName, List<String> value) {
        return new StringListBuilder(fieldName, value);
    }

    /** What every value entry's builder takes: the default value, a tooltip and the save consumer. */
    public abstract static class FieldBuilder<T, B extends FieldBuilder<T, B>> {
        protected final Component fieldName;
        protected final T value;
        protected T defaultValue;
        protected Component tooltip;
        protected Consumer<T> saveConsumer;

        protected FieldBuilder(Component fieldName, T value) {
            this.fieldName = fieldName;
            this.value = value;
        }

        /**
         * The default is stored but never handed to any entry, so entries here get no
         * reset-to-default button, unlike Cloth Config's.
         */
        public B setDefaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return self();
        }

        /**
         * The tooltip is stored but never passed on, so no entry shows it, unlike Cloth Config's.
         */
        public B setTooltip(Component tooltip) {
            this.tooltip = tooltip;
            return self();
        }

        public B setSaveConsumer(Consumer<T> saveConsumer) {
            this.saveConsumer = saveConsumer;
            return self();
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }

    public static final class BooleanToggleBuilder extends FieldBuilder<Boolean, BooleanToggleBuilder> {
        private BooleanToggleBuilder(Component fieldName, boolean value) {
            super(fieldName, value);
        }

        public BooleanListEntry build() {
            return new BooleanListEntry(this.fieldName, this.value, this.saveConsumer);
        }
    }

    public static final class IntSliderBuilder extends FieldBuilder<Integer, IntSliderBuilder> {
        private final int min;
        private final int max;

        private IntSliderBuilder(Component fieldName, int value, int min, int max) {
            super(fieldName, value);
            this.min = min;
            this.max = max;
        }

        public IntegerSliderEntry build() {
            return new IntegerSliderEntry(this.fieldName, this.value, this.min, this.max, this.saveConsumer);
        }
    }

    public static final class EnumSelectorBuilder<E extends Enum<E>> extends FieldBuilder<E, EnumSelectorBuilder<E>> {
        private final Class<E> type;
        private Function<E, Component> nameProvider;

        private EnumSelectorBuilder(Component fieldName, Class<E> type, E value) {
            super(fieldName, value);
            this.type = type;
        }

        public EnumSelectorBuilder<E> setEnumNameProvider(Function<E, Component> nameProvider) {
            this.nameProvider = nameProvider;
            return this;
        }

        public EnumListEntry<E> build() {
            return new EnumListEntry<>(this.fieldName, this.type, this.value, this.nameProvider, this.saveConsumer);
        }
    }

    public static final class TextDescriptionBuilder {
        private final Component text;

        private TextDescriptionBuilder(Component text) {
            this.text = text;
        }

        public TextListEntry build() {
            return new TextListEntry(this.text);
        }
    }

    public static final class StringDropdownBuilder extends FieldBuilder<String, StringDropdownBuilder> {
        private final List<String> selections = new ArrayList<>();
        private boolean suggestionMode;

        private StringDropdownBuilder(Component fieldName, String value) {
            super(fieldName, value);
        }

        /**
         * The selections and suggestion mode are kept but never reach the built entry, whereas in
         * Cloth Config they fill the dropdown's list.
         */
        public StringDropdownBuilder setSelections(Iterable<String> selections) {
            this.selections.clear();
            selections.forEach(this.selections::add);
            return this;
        }

        public StringDropdownBuilder setSuggestionMode(boolean suggestionMode) {
            this.suggestionMode = suggestionMode;
            return this;
        }

        public StringDropdownEntry build() {
            return new StringDropdownEntry(this.fieldName, this.value, this.saveConsumer);
        }
    }

    public static final class StringListBuilder extends FieldBuilder<List<String>, StringListBuilder> {
        private boolean expanded;
        private boolean deleteButtonEnabled;
        private Function<String, Optional<Component>> cellErrorSupplier;

        private StringListBuilder(Component fieldName, List<String> value) {
            super(fieldName, value);
        }

        /**
         * The expanded and delete-button settings, like the cell error supplier's display, only
         * partly carry over: the first two never reach the entry, whereas Cloth Config uses them
         * to lay out the list.
         */
        public StringListBuilder setExpanded(boolean expanded) {
            this.expanded = expanded;
            return this;
        }

        public StringListBuilder setDeleteButtonEnabled(boolean deleteButtonEnabled) {
            this.deleteButtonEnabled = deleteButtonEnabled;
            return this;
        }

        public StringListBuilder setCellErrorSupplier(Function<String, Optional<Component>> cellErrorSupplier) {
            this.cellErrorSupplier = cellErrorSupplier;
            return this;
        }

        public StringListEntry build() {
            return new StringListEntry(this.fieldName, this.value, this.cellErrorSupplier, this.saveConsumer);
        }
    }
}
