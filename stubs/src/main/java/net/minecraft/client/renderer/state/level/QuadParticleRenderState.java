// Stand-in for the game's collected particle quads of one frame (kept as plain records; nothing is drawn).
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.SingleQuadParticle;

import org.joml.Quaternionf;

public class QuadParticleRenderState {
    private final List<Quad> quads = new ArrayList<>();

    public void add(SingleQuadParticle.Layer layer, float x, float y, float z, Quaternionf rotation, float size, int light) {
        this.quads.add(new Quad(layer, x, y, z, new Quaternionf(rotation), size, light));
    }

    public List<Quad> quads() {
        return List.copyOf(this.quads);
    }

    public record Quad(SingleQuadParticle.Layer layer, float x, float y, float z, Quaternionf rotation, float size, int light) {
    }
}
