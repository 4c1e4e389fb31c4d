// Stand-in for the game's item model resolver: it fills an item render state with one layer for a
// non-empty stack. The trident's model is a special one, drawn by its special renderer; every
// other item's model is one flat quad with a sprite named by the item, whose pixels come from the
// packs' textures/item/NAME.png (blank when no pack holds it: the game's art does not ship).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.TridentSpecialRenderer;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public class ItemModelResolver {
    private static final Identifier ITEM_ATLAS = Identifier.withDefaultNamespace("textures/atlas/items.png");

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        updateForTopItem(state, stack, context, entity.level(), null, entity.getId());
    }

    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Entity entity) {
        updateForTopItem(state, stack, context, entity.level(), null, entity.getId());
    }

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level,
            ItemOwner owner, int seed) {
        state.clear();
        if (stack.isEmpty()) {
            return;
        }
        state.displayContext = context;
        ItemStackRenderState.LayerRenderState layer = state.newLayer();
        Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        TextureAtlasSprite sprite = sprite(Identifier.fromNamespaceAndPath(item.getNamespace(), "item/" + item.getPath()));
        layer.setParticleMaterial(new Material.Baked(sprite));
        if (stack.is(Items.TRIDENT)) {
            layer.setupSpecialModel(new TridentSpecialRenderer());
            return;
        }
        layer.prepareQuadList().add(new BakedQuad(new Vector3f(0.0F, 0.0F, 0.5F), new Vector3f(1.0F, 0.0F, 0.5F),
                new Vector3f(1.0F, 1.0F, 0.5F), new Vector3f(0.0F, 1.0F, 0.5F), 0L, 0L, 0L, 0L, Direction.SOUTH,
                new BakedQuad.MaterialInfo(sprite, null, -1)));
        layer.setRenderType(RenderTypes.entityTranslucent(ITEM_ATLAS));
    }

    private static TextureAtlasSprite sprite(Identifier name) {
        Identifier file = Identifier.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png");
        NativeImage pixels;
        // Each call reads the texture file through the resource manager and builds a fresh sprite
        // in this stub, whereas the game takes item sprites from its baked item atlas.
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(file)) {
            pixels = NativeImage.read(stream);
        } catch (IOException exception) {
            // An unreadable or absent texture gives a blank 16 by 16 image in this stub, unlike
            // the game, which uses its missing-texture sprite.
            pixels = new NativeImage(16, 16, true);
        }
        return new TextureAtlasSprite(new SpriteContents(name, pixels));
    }
}
