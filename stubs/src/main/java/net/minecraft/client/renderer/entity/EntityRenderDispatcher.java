// Stand-in for the game's entity render dispatcher: the renderer of each kind of entity (players
// get the player renderer), and the hitbox switch.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;

public class EntityRenderDispatcher {
    private final AvatarRenderer playerRenderer;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher() {
        this.playerRenderer = new AvatarRenderer(new EntityRendererProvider.Context(this, new ItemModelResolver()), false);
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        return state instanceof AvatarRenderState ? (EntityRenderer<?, ? super S>) (EntityRenderer<?, ?>) this.playerRenderer : null;
    }

    public AvatarRenderer getPlayerRenderer() {
        return this.playerRenderer;
    }

    public boolean shouldRenderHitBoxes() {
        return this.renderHitBoxes;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }
}
