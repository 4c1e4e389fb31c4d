// Stand-in for the game's render type factory.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType SOLID_MOVING_BLOCK = new RenderType("solid_moving_block", null, null);
    private static final RenderType CUTOUT_MOVING_BLOCK = new RenderType("cutout_moving_block", null, null);
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new RenderType("translucent_moving_block", null, null);
    private static final RenderType LINES = new RenderType("lines", null, null);

    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        // Each call here builds a new type with no render setup, whereas the game caches one type
        // per texture, with a full setup.
        return new RenderType("entity_cutout", null, texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", null, texture);
    }

    public static RenderType solidMovingBlock() {
        return SOLID_MOVING_BLOCK;
    }

    public static RenderType cutoutMovingBlock() {
        return CUTOUT_MOVING_BLOCK;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }

    public static RenderType lines() {
        return LINES;
    }
}
