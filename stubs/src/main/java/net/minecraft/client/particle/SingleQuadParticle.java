// Stand-in for the game's camera-facing quad particle: its sprite, size and layer (nothing is drawn).
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
    }

    public float getQuadSize(float partialTick) {
        return this.quadSize;
    }

    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        extractRotatedQuad(state, camera, new Quaternionf(), partialTick);
    }

    protected void extractRotatedQuad(QuadParticleRenderState state, Camera camera, Quaternionf rotation, float partialTick) {
        // Uses the current position and light 0, while the game interpolates from the last tick's
        // position by partialTick and reads the light at the particle's block.
        state.add(getLayer(), (float) this.x, (float) this.y, (float) this.z, rotation, getQuadSize(partialTick),
                getLightCoords(partialTick));
    }

    protected abstract Layer getLayer();

    protected int getLightCoords(float partialTick) {
        return 0;
    }

    public enum Layer {
        OPAQUE,
        TRANSLUCENT
    }
}
