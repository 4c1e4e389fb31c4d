// Stand-in for the game's factory of entity renderers and what it hands them.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.item.ItemModelResolver;

public interface EntityRendererProvider {
    record Context(EntityRenderDispatcher entityRenderDispatcher, ItemModelResolver itemModelResolver) {
    }
}
