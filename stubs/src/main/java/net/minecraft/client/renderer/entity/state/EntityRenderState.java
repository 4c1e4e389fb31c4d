// Stand-in for the game's per-frame snapshot of an entity for drawing: its kind, id and position.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public net.minecraft.world.entity.EntityType<?> entityType;
    public int id;
    public double x;
    public double y;
    public double z;
    public float boundingBoxHeight;
    public int lightCoords = 0xF000F0;
}
