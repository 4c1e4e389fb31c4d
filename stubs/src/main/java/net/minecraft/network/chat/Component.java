// Stand-in for the game's chat text: a literal string, or a translation key. There is no language
// file, so a translatable text shows its fallback when it has one and its key otherwise.
package net.minecraft.network.chat;

public record Component(String text) {
    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component translatable(String key) {
        return new Component(key);
    }

    public static Component translatableWithFallback(String key, String fallback) {
        return new Component(fallback);
    }

    public String getString() {
        return this.text;
    }
}
