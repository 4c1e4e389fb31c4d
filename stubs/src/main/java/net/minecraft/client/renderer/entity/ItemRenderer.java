// Stand-in for the game's item renderer of an older version: an item model's quads put into the
// buffer of its render type (nothing is drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Every item is drawn with one translucent entity render type on the item atlas. The plain buffer
 * is returned even for foil stacks, where the game layers a glint buffer. Display context, hand
 * and the model's transforms are ignored, and tint alpha is always drawn as one.
 */
public class ItemRenderer {
    private static final net.minecraft.resources.Identifier ITEM_ATLAS = net.minecraft.resources.Identifier.withDefaultNamespace("textures/atlas/items.png");
    private final ItemColors itemColors;

    public ItemRenderer(ItemColors itemColors) {
        this.itemColors = itemColors;
    }

    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        VertexConsumer consumer = getFoilBufferDirect(buffers, RenderTypes.entityTranslucent(ITEM_ATLAS), true, stack.hasFoil());
        renderModelLists(model, stack, light, overlay, poseStack, consumer);
        poseStack.popPose();
    }

    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean foil) {
        return buffers.getBuffer(type);
    }

    private void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack poseStack, VertexConsumer consumer) {
        RandomSource random = RandomSource.create();
        for (Direction face : Direction.values()) {
            random.setSeed(42L);
            renderQuads(poseStack, consumer, model.getQuads(null, face, random), stack, light, overlay);
        }
        random.setSeed(42L);
        renderQuads(poseStack, consumer, model.getQuads(null, null, random), stack, light, overlay);
    }

    private void renderQuads(PoseStack poseStack, VertexConsumer consumer, java.util.List<BakedQuad> quads, ItemStack stack, int light,
            int overlay) {
        for (BakedQuad quad : quads) {
            int tint = quad.isTinted() ? this.itemColors.getColor(stack, quad.getTintIndex()) : -1;
            consumer.putBulkData(poseStack.last(), quad, (tint >> 16 & 255) / 255.0F, (tint >> 8 & 255) / 255.0F,
                    (tint & 255) / 255.0F, 1.0F, light, overlay);
        }
    }
}
