// Stand-in for the game's block list: the blocks the project names, a plain solid block and the
// torch that the launcher's player places, each with its hardness (-1: unbreakable).
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(true, RenderShape.INVISIBLE, 0.0F);
    public static final Block BARRIER = new Block(false, RenderShape.INVISIBLE, -1.0F);
    public static final Block STONE = new Block(false, RenderShape.MODEL, 1.5F);
    public static final Block TORCH = new Block(false, RenderShape.MODEL, 0.0F);
    public static final Block WATER = new Block(false, RenderShape.INVISIBLE, 100.0F);

    private Blocks() {
    }
}
