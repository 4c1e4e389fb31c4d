// Stand-in for Cloth Config's config screen: the categories with their entries, and two buttons.
// Cancel goes back to the parent screen; Save hands every entry's value to its save consumer, runs
// the builder's saving runnable, then goes back to the parent screen.
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigScreen extends Screen {
    private final Screen parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ConfigScreen(Component title, Screen parent, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    public List<ConfigCategory> categories() {
        return this.categories;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(this.width / 2 - 155, this.height - 26, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Save"), button -> save())
                .bounds(this.width / 2 + 5, this.height - 26, 150, 20).build());
    }

    private void save() {
        for (ConfigCategory category : this.categories) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                entry.save();
            }
        }
        if (this.savingRunnable != null) {
            this.savingRunnable.run();
        }
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(this.parent);
    }
}
