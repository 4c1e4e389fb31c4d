// Stand-in for the game's texture manager: textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) {
        // Null for unknown ids; the game loads one instead.
        return this.textures.get(id);
    }

    public void register(Identifier id, AbstractTexture texture) {
        this.textures.put(id, texture);
    }
}
