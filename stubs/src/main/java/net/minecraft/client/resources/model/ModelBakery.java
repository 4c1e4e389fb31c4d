// Stand-in for the game's model bakery: the render types of the ten crack stages of a block being
// broken.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class ModelBakery {
    public static final List<RenderType> DESTROY_TYPES = IntStream.range(0, 10)
            .mapToObj(stage -> new RenderType("crumbling_" + stage, null, null)).toList();

    private ModelBakery() {
    }
}
