// Stand-in for Cloth Config's screen builder: collects the title, the parent screen, the categories
// and the saving runnable, and builds the config screen from them.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.gui.ConfigScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigBuilder {
    private final List<ConfigCategory> categories = new ArrayList<>();
    private final ConfigEntryBuilder entryBuilder = new ConfigEntryBuilder();
    private Screen parent;
    private Component title = Component.literal("");
    private boolean doesConfirmSave;
    private Runnable savingRunnable;

    private ConfigBuilder() {
    }

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setParentScreen(Screen parent) {
        this.parent = parent;
        return this;
    }

    public ConfigBuilder setTitle(Component title) {
        this.title = title;
        return this;
    }

    /**
     * Stored but never read, so the built screen never asks for confirmation; in Cloth Config this
     * flag makes the screen ask before closing with unsaved changes.
     */
    public ConfigBuilder setDoesConfirmSave(boolean doesConfirmSave) {
        this.doesConfirmSave = doesConfirmSave;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    /** The category with this name, made and appended on first use. */
    public ConfigCategory getOrCreateCategory(Component name) {
        for (ConfigCategory category : this.categories) {
            if (category.getName().getString().equals(name.getString())) {
                return category;
            }
        }
        ConfigCategory category = new ConfigCategory(name);
        this.categories.add(category);
        return category;
    }

    public ConfigEntryBuilder entryBuilder() {
        return this.entryBuilder;
    }

    public Screen build() {
        return new ConfigScreen(this.title, this.parent, List.copyOf(this.categories), this.savingRunnable);
    }
}
