// Stand-in for the game's render type: a named render setup and the texture it samples. It is
// the older location's render type too, as the older code of this tree uses both.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderType extends net.minecraft.client.renderer.RenderType {
    private final RenderSetup setup;
    private final Identifier texture;

    public RenderType(String name, RenderSetup setup, Identifier texture) {
        super(name);
        this.setup = setup;
        this.texture = texture;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup, setup.textures().get("Sampler0"));
    }

    public RenderSetup setup() {
        return this.setup;
    }

    public Identifier texture() {
        return this.texture;
    }
}
