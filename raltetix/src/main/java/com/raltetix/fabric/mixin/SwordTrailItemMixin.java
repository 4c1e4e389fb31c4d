/*
 * Inside ItemStackRenderState.LayerRenderState.submit, just before the pose stack is popped, this
 * draws a sword trail with SwordTrailRenderer whenever SwordTrailClient asks for a capture. At
 * that point the pose stack still carries the item's transforms, so the trail lines up with the
 * blade. The shadowed fields give read access to the layer's private quads and particle material
 * for choosing a sprite.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.SwordTrailClient;
import com.raltetix.fabric.SwordTrailRenderer;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStackRenderState.LayerRenderState.class)
abstract class SwordTrailItemMixin {
    @Shadow
    @Final
    private List<BakedQuad> quads;

    @Shadow
    private Material.Baked particleMaterial;

    /**
     * An INVOKE injection fires before each popPose call in submit, while the item transform is
     * still pushed.
     */
    @Inject(method = "submit", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"))
    private void ralteTix$captureRenderedBlade(PoseStack poseStack, SubmitNodeCollector collector,
                                                int lightCoords, int overlayCoords, int outlineColor, CallbackInfo ci) {
        if (!SwordTrailClient.needsCapture()) return;
        // The first baked quad's sprite is used when any quads exist; otherwise the particle
        // material's sprite; otherwise null, which is passed on as-is. For example, a layer with
        // no quads and no particle material renders with a null sprite.
        TextureAtlasSprite sprite = quads.isEmpty()
                ? particleMaterial == null ? null : particleMaterial.sprite()
                : quads.get(0).materialInfo().sprite();
        SwordTrailRenderer.render(poseStack, collector, sprite);
    }
}
