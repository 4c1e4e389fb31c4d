// Stand-in for the game's block list: the blocks the project names, a plain solid
// block and the torch that the launcher's player places.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(true, RenderShape.INVISIBLE);
    public static final Block BARRIER = new Block(false, RenderShape.INVISIBLE);
    public static final Block STONE = new Block(false, RenderShape.MODEL);
    public static final Block TORCH = new Block(false, RenderShape.MODEL);
    public static final Block WATER = new Block(false, RenderShape.INVISIBLE);

    private Blocks() {
    }
}
