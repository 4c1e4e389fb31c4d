// Stand-in for the game's baked model quad: four corners, their packed texture coordinates, the
// face it looks along and its material (sprite, layer, tint).
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3, long packedUV0,
        long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> this.position0;
            case 1 -> this.position1;
            case 2 -> this.position2;
            default -> this.position3;
        };
    }

    public TextureAtlasSprite getSprite() {
        return this.materialInfo.sprite();
    }

    public boolean isTinted() {
        return this.materialInfo.tintIndex() >= 0;
    }

    public int getTintIndex() {
        return this.materialInfo.tintIndex();
    }

    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, int tintIndex) {
    }
}
