// Stand-in for the game's render type of an older version (before it moved to
// net.minecraft.client.renderer.rendertype): a named buffer layer.
package net.minecraft.client.renderer;

public class RenderType {
    private final String name;

    public RenderType(String name) {
        this.name = name;
    }

    public String name() {
        return this.name;
    }
}
