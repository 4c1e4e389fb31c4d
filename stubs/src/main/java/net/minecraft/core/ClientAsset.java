// Stand-in for the game's client asset reference: a texture and the path it is loaded from.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    record Texture(Identifier id, Identifier texturePath) implements ClientAsset {
    }
}
