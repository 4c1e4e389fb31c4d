// Stand-in for the game's key mapping: its name, default key and category, whether it is held,
// and the clicks not yet consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int defaultKey;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
        ALL.add(this);
    }

    public static List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    public String getName() {
        return this.name;
    }

    public int getDefaultKey() {
        return this.defaultKey;
    }

    public Category getCategory() {
        return this.category;
    }

    public boolean isUnbound() {
        return this.defaultKey < 0;
    }

    public boolean isDown() {
        return this.isDown;
    }

    /** The key goes down (counting a click) or up. */
    public void setDown(boolean down) {
        if (down && !this.isDown) {
            this.clickCount++;
        }
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
