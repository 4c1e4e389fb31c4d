// Stand-in for the game's render type: a named render setup.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, RenderSetup setup, Identifier texture) {
    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup, setup.textures().get("Sampler0"));
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", null, texture);
    }
}
