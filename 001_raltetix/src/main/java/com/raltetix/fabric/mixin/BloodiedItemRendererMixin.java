package com.raltetix.fabric.mixin;

import com.raltetix.fabric.BloodiedTextureCache;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_325;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_918.class)
abstract class BloodiedItemRendererMixin {
    @Shadow @Final private class_325 field_4733;
    /**
     * Holds the buffer source of the method_23179 call in progress on this thread, so the
     * method_23182 hook can choose a render type per quad. It is null outside that call.
     */
    @Unique private final ThreadLocal<class_4597> ralteTix$itemBuffers = new ThreadLocal<>();

    /**
     * require = 0: if no target matches, these hooks are skipped instead of failing at load.
     */
    @Inject(method = "method_23179", at = @At("HEAD"), require = 0)
    private void ralteTix$captureBuffers(
            class_1799 stack, class_811 displayContext, boolean left, class_4587 pose, class_4597 buffers,
            int light, int overlay, class_1087 model, CallbackInfo ci) {
        this.ralteTix$itemBuffers.set(buffers);
    }

    @Inject(method = "method_23179", at = @At("RETURN"), require = 0)
    private void ralteTix$clearBuffers(
            class_1799 stack, class_811 displayContext, boolean left, class_4587 pose, class_4597 buffers,
            int light, int overlay, class_1087 model, CallbackInfo ci) {
        // Removed on return, so a method_23182 call made outside method_23179 takes the vanilla
        // path.
        this.ralteTix$itemBuffers.remove();
    }

    @Inject(method = "method_23182", at = @At("HEAD"), cancellable = true, require = 0)
    private void ralteTix$renderBloodiedModel(
            class_1087 model, class_1799 stack, int light, int overlay, class_4587 pose, class_4588 fallback,
            CallbackInfo ci) {
        class_4597 buffers = this.ralteTix$itemBuffers.get();
        // Without captured buffers, or when the stack does not use the bloodied texture, the
        // original method runs unchanged.
        if (buffers == null || !BloodiedTextureCache.shouldUseItemTexture(stack)) return;

        class_5819 random = class_5819.method_43047();
        for (class_2350 direction : class_2350.values()) {
            // Reseeded with 42 before each method_4707 call, so every call sees the same random
            // sequence.
            random.method_43052(42L);
            ralteTix$renderQuads(pose, buffers, model.method_4707(null, direction, random), stack, light, overlay);
        }
        random.method_43052(42L);
        ralteTix$renderQuads(pose, buffers, model.method_4707(null, null, random), stack, light, overlay);
        // Cancelled only after all quads have been drawn, so the original body does not draw them
        // a second time.
        ci.cancel();
    }

    @Unique
    private void ralteTix$renderQuads(
            class_4587 pose, class_4597 buffers, List<class_777> quads, class_1799 stack, int light, int overlay) {
        for (class_777 quad : quads) {
            class_1058 sprite = quad.method_35788();
            // The texture depends on each quad's sprite, so quads from different sprites can land
            // in different buffers.
            class_2960 texture = BloodiedTextureCache.item(sprite.method_45851().method_45816(), stack);
            class_4588 delegate = class_918.method_29711(
                    buffers, class_1921.method_23580(texture), true, stack.method_7958());
            // UVs are remapped because the quad now samples its own texture instead of the atlas.
            class_4588 consumer = new SpriteConsumer(delegate, sprite);
            // An untinted quad uses -1, which gives 255 in each channel, i.e. 1.0. A tint of
            // 0xFF8040 gives about 1.0, 0.502 and 0.251.
            int tint = quad.method_3360() ? this.field_4733.method_1704(stack, quad.method_3359()) : -1;
            consumer.method_22919(
                    pose.method_23760(), quad,
                    ((tint >> 16) & 255) / 255.0F, ((tint >> 8) & 255) / 255.0F, (tint & 255) / 255.0F,
                    1.0F, light, overlay);
        }
    }

    /** Remaps atlas UVs into the sprite's own 0..1 range before passing them on. */
    @Unique
    @Environment(EnvType.CLIENT)
    private record SpriteConsumer(class_4588 delegate, class_1058 sprite) implements class_4588 {
        /**
         * Every method returns this rather than the delegate, so chained calls keep passing
         * through the remap.
         */
        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            this.delegate.method_1336(red, green, blue, alpha);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            // The max guards against division by zero for a sprite with zero width or height. With
            // u0=0.25 and u1=0.5, u=0.375 maps to 0.5.
            this.delegate.method_22913(
                    (u - this.sprite.method_4594()) / Math.max(0.000001F, this.sprite.method_4577() - this.sprite.method_4594()),
                    (v - this.sprite.method_4593()) / Math.max(0.000001F, this.sprite.method_4575() - this.sprite.method_4593()));
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }
    }
}
