/*
 * Swaps each item quad's texture for a per-sprite replacement from BloodiedTextureCache when
 * shouldUseItemTexture accepts the stack. The HEAD hook on render stores that call's buffer source
 * in a ThreadLocal and the RETURN hook removes it. While the source is stored and the stack is
 * accepted, the renderModelLists hook draws every quad itself with a translucent entity render
 * type keyed on the replacement texture and cancels the vanilla body. Each hook has require = 0,
 * so a missing target skips the hook instead of failing.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.raltetix.fabric.BloodiedTextureCache;
import com.raltetix.fabric.SpriteConsumer;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(ItemRenderer.class)
abstract class BloodiedItemRendererMixin {
    /**
     * Shadowed so tinted quads use the same color lookup that the vanilla item path uses.
     */
    @Shadow @Final private ItemColors itemColors;
    /**
     * Holds the buffer source of the render call in progress on this thread, so the
     * renderModelLists hook can choose a render type per quad. It is null outside that call.
     */
    @Unique private final ThreadLocal<MultiBufferSource> ralteTix$itemBuffers = new ThreadLocal<>();

    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void ralteTix$captureBuffers(
            ItemStack stack, ItemDisplayContext displayContext, boolean left, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay, BakedModel model, CallbackInfo ci) {
        this.ralteTix$itemBuffers.set(buffers);
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void ralteTix$clearBuffers(
            ItemStack stack, ItemDisplayContext displayContext, boolean left, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay, BakedModel model, CallbackInfo ci) {
        // Removed on return, so a renderModelLists call made outside render takes the vanilla
        // path.
        this.ralteTix$itemBuffers.remove();
    }

    @Inject(method = "renderModelLists", at = @At("HEAD"), cancellable = true, require = 0)
    private void ralteTix$renderBloodiedModel(
            BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose, VertexConsumer fallback,
            CallbackInfo ci) {
        MultiBufferSource buffers = this.ralteTix$itemBuffers.get();
        // Without a stored buffer source no per-texture buffer can be fetched, so the vanilla path
        // draws into the fallback consumer as usual.
        if (buffers == null || !BloodiedTextureCache.shouldUseItemTexture(stack)) return;

        // A fresh RandomSource per call keeps this hook from sharing random state with other code.
        RandomSource random = RandomSource.create();
        for (Direction direction : Direction.values()) {
            // Reseeded with 42 before each getQuads call, so every call sees the same random
            // sequence.
            random.setSeed(42L);
            ralteTix$renderQuads(pose, buffers, model.getQuads(null, direction, random), stack, light, overlay);
        }
        random.setSeed(42L);
        // The null-direction query returns the quads not tied to any face, drawn after the six
        // face lists.
        ralteTix$renderQuads(pose, buffers, model.getQuads(null, null, random), stack, light, overlay);
        // Cancelling stops the vanilla body from drawing the same quads again into the fallback
        // consumer.
        ci.cancel();
    }

    @Unique
    private void ralteTix$renderQuads(
            PoseStack pose, MultiBufferSource buffers, List<BakedQuad> quads, ItemStack stack, int light, int overlay) {
        for (BakedQuad quad : quads) {
            TextureAtlasSprite sprite = quad.getSprite();
            Identifier texture = BloodiedTextureCache.item(sprite.contents().name(), stack);
            // The texture depends on each quad's sprite, so the buffer is fetched per quad;
            // stack.hasFoil() decides whether a glint layer is added.
            VertexConsumer delegate = ItemRenderer.getFoilBufferDirect(
                    buffers, RenderTypes.entityTranslucent(texture), true, stack.hasFoil());
            VertexConsumer consumer = new SpriteConsumer(delegate, sprite);
            // An untinted quad uses -1 (all bits set), which gives 1.0 for each channel; a tint of
            // 0x80FF00 gives red 128/255, about 0.502, green 1.0 and blue 0. The top byte is
            // ignored and alpha is fixed at 1.0.
            int tint = quad.isTinted() ? this.itemColors.getColor(stack, quad.getTintIndex()) : -1;
            consumer.putBulkData(
                    pose.last(), quad,
                    ((tint >> 16) & 255) / 255.0F, ((tint >> 8) & 255) / 255.0F, (tint & 255) / 255.0F,
                    1.0F, light, overlay);
        }
    }
}
