// Stand-in for the game's chat text: a literal string, or a translation key shown by its fallback.
package net.minecraft.network.chat;

public record Component(String text) {
    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component translatableWithFallback(String key, String fallback) {
        return new Component(fallback);
    }

    public String getString() {
        return this.text;
    }
}
