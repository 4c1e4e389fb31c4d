/*
 * Swaps in per-item bloodied textures while items render. The outer render call stores its buffer
 * source per thread. When renderModelLists then runs inside it and BloodiedTextureCache approves
 * the stack, vanilla quad rendering is replaced: each quad is drawn into a translucent buffer for
 * its bloodied texture through a wrapper that rescales atlas UVs.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.raltetix.universal.neoforge.fabric.BloodiedTextureCache;

import java.util.List;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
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

/**
 * Renders item quads with a bloodied texture when one applies, remapping each
 * quad's atlas UVs onto the sprite's own texture.
 */
@Mixin(ItemRenderer.class)
abstract class BloodiedItemRendererMixin {
    @Shadow @Final private ItemColors itemColors;
    /**
     * Kept per thread so that concurrent renders on different threads cannot see each other's
     * buffer source.
     */
    @Unique private final ThreadLocal<MultiBufferSource> ralteTix$itemBuffers = new ThreadLocal<>();

    /**
     * With require set to 0, a missing target is tolerated instead of failing mixin application.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void ralteTix$captureBuffers(ItemStack stack, ItemDisplayContext display, boolean leftHand,
                                          PoseStack pose, MultiBufferSource source, int light, int overlay,
                                          BakedModel model, CallbackInfo ci) {
        ralteTix$itemBuffers.set(source);
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void ralteTix$clearBuffers(ItemStack stack, ItemDisplayContext display, boolean leftHand,
                                        PoseStack pose, MultiBufferSource source, int light, int overlay,
                                        BakedModel model, CallbackInfo ci) {
        // Clearing on return means renderModelLists reached outside render sees null and falls
        // through to vanilla.
        ralteTix$itemBuffers.remove();
    }

    @Inject(method = "renderModelLists", at = @At("HEAD"), cancellable = true, require = 0)
    private void ralteTix$renderBloodiedModel(BakedModel model, ItemStack stack, int light, int overlay,
                                              PoseStack pose, VertexConsumer fallback, CallbackInfo ci) {
        MultiBufferSource source = ralteTix$itemBuffers.get();
        if (source == null || !BloodiedTextureCache.shouldUseItemTexture(stack)) return;

        // Reseeding to 42 before each fetch matches vanilla's item quad fetching, so randomized
        // models choose the same quads.
        RandomSource random = RandomSource.create();
        for (Direction direction : Direction.values()) {
            random.setSeed(42L);
            ralteTix$renderQuads(pose, source, model.getQuads(null, direction, random), stack, light, overlay);
        }
        random.setSeed(42L);
        // The null direction fetches the unculled quads after the six face lists.
        ralteTix$renderQuads(pose, source, model.getQuads(null, null, random), stack, light, overlay);
        // Cancelling skips vanilla, so the fallback consumer receives no vertices.
        ci.cancel();
    }

    @Unique
    private void ralteTix$renderQuads(PoseStack pose, MultiBufferSource source, List<BakedQuad> quads,
                                       ItemStack stack, int light, int overlay) {
        for (BakedQuad quad : quads) {
            TextureAtlasSprite sprite = quad.getSprite();
            ResourceLocation texture = BloodiedTextureCache.item(sprite.contents().name(), stack);
            // Each quad gets its own buffer for its bloodied texture, with glint added when the
            // stack has foil.
            VertexConsumer delegate = ItemRenderer.getFoilBufferDirect(
                    source, RenderType.entityTranslucent(texture), true, stack.hasFoil());
            VertexConsumer consumer = new SpriteConsumer(delegate, sprite);
            // Untinted quads use white, giving factors of 1. For tint 0x80FF00 the factors are red
            // 128/255 ≈ 0.502, green 1 and blue 0; alpha is always 1.
            int tint = quad.isTinted() ? itemColors.getColor(stack, quad.getTintIndex()) : 0xFFFFFF;
            consumer.putBulkData(pose.last(), quad,
                    (tint >> 16 & 255) / 255.0F,
                    (tint >> 8 & 255) / 255.0F,
                    (tint & 255) / 255.0F,
                    1.0F, light, overlay);
        }
    }

    @Unique
    private record SpriteConsumer(VertexConsumer delegate, TextureAtlasSprite sprite) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { delegate.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { delegate.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setUv(float u, float v) {
            // Maps an atlas coordinate into the sprite's own 0 to 1 range. With u0 = 0.25, u1 =
            // 0.375 and u = 0.3125 the result is 0.5. The 1e-6 floor avoids division by zero for a
            // zero-width sprite.
            delegate.setUv((u - sprite.getU0()) / Math.max(1.0E-6F, sprite.getU1() - sprite.getU0()),
                    (v - sprite.getV0()) / Math.max(1.0E-6F, sprite.getV1() - sprite.getV0()));
            return this;
        }
        @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { delegate.setNormal(x, y, z); return this; }
    }
}
