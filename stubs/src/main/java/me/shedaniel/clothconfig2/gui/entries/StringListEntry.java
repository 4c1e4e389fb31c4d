// Stand-in for Cloth Config's list of strings entry: its cells, each checked by the cell error
// supplier; a cell with an error is marked in the shown value.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class StringListEntry extends AbstractConfigListEntry<List<String>> {
    private final Function<String, Optional<Component>> cellErrorSupplier;

    public StringListEntry(Component fieldName, List<String> value, Function<String, Optional<Component>> cellErrorSupplier,
                           Consumer<List<String>> saveConsumer) {
        super(fieldName, new ArrayList<>(value), saveConsumer);
        this.cellErrorSupplier = cellErrorSupplier;
    }

    @Override
    protected String valueText() {
        List<String> cells = new ArrayList<>();
        for (String cell : getValue()) {
            Optional<Component> error = this.cellErrorSupplier != null ? this.cellErrorSupplier.apply(cell) : Optional.empty();
            cells.add(error.map(text -> cell + " (" + text.getString() + ")").orElse(cell));
        }
        return cells.toString();
    }
}
