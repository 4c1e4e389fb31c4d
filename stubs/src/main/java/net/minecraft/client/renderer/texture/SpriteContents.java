// Stand-in for the game's sprite pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;
    private final NativeImage originalImage;

    public SpriteContents(Identifier name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    public Identifier name() {
        return this.name;
    }

    /** The animation frames; these sprites have one. */
    public IntList getUniqueFrames() {
        // Always one frame here, even for animated images, unlike the game.
        return IntList.of(0);
    }

    public int width() {
        return this.originalImage.getWidth();
    }

    public int height() {
        return this.originalImage.getHeight();
    }
}
