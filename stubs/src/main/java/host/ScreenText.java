// Host part: shows the open screen as text and clicks its widgets, for the launcher's `screen` and
// `click N` events. Widgets are numbered from 1: a Cloth Config screen's entries, category by
// category, come first, then the screen's buttons.
package host;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.ConfigScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public final class ScreenText {
    private ScreenText() {
    }

    /** The screen's title, then its numbered widgets with their current values. */
    public static List<String> describe(Screen screen) {
        List<String> lines = new ArrayList<>();
        if (screen == null) {
            lines.add("screen: none");
            return lines;
        }
        lines.add("screen: " + screen.getTitle().getString());
        int n = 0;
        if (screen instanceof ConfigScreen config) {
            for (ConfigCategory category : config.categories()) {
                lines.add("category: " + category.getName().getString());
                for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                    lines.add("  " + ++n + ". " + entry.displayText() + (entry.isEditable() ? "" : " (read-only)"));
                }
            }
        }
        for (Button button : screen.children()) {
            lines.add("  " + ++n + ". [" + button.getMessage().getString() + "]");
        }
        return lines;
    }

    /**
     * Clicks widget n as a person would: an entry's control, or a left click (press and release)
     * in the middle of a button, which goes through the screen's own mouse handling.
     */
    public static void click(Screen screen, int n) {
        if (screen == null) {
            throw new IllegalArgumentException("no screen is open");
        }
        int index = n - 1;
        if (screen instanceof ConfigScreen config) {
            for (ConfigCategory category : config.categories()) {
                if (index < category.getEntries().size()) {
                    if (index >= 0) {
                        category.getEntries().get(index).click();
                        return;
                    }
                    break;
                }
                index -= category.getEntries().size();
            }
        }
        List<Button> buttons = screen.children();
        if (index < 0 || index >= buttons.size()) {
            throw new IllegalArgumentException("no widget " + n);
        }
        Button button = buttons.get(index);
        MouseButtonEvent event = new MouseButtonEvent(button.getX() + button.getWidth() / 2.0,
                button.getY() + button.getHeight() / 2.0, new MouseButtonInfo(0, 0));
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }
}
