/*
 * Feeds SwordTrailClient from the vanilla ItemInHandRenderer. At the start of submitArmWithItem it
 * records the first-person trail root from the arm's pose stack. Around every renderItem call it
 * brackets the work with begin and end, passing the entity, stack and display context.
 * SwordTrailItemMixin checks SwordTrailClient.needsCapture while item layers are submitted, so the
 * state set between begin and end is what that check sees.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.SwordTrailClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
abstract class SwordTrailHandMixin {
    @Inject(method = "submitArmWithItem", at = @At("HEAD"))
    private void ralteTix$firstPersonTrailRoot(AbstractClientPlayer player, float partialTick, float pitch,
                                                InteractionHand hand, float swing, ItemStack stack,
                                                float equipProgress, PoseStack poseStack,
                                                SubmitNodeCollector collector, int packedLight, CallbackInfo ci) {
        // At HEAD the pose stack has not yet been transformed by this method, so the root captures
        // the pose as handed in for this hand.
        SwordTrailClient.firstPersonRoot(player, poseStack, partialTick, packedLight);
    }

    @Inject(method = "renderItem", at = @At("HEAD"))
    private void ralteTix$beginSword(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight, CallbackInfo ci) {
        // begin receives the display context, so the trail logic can tell, for example,
        // first-person rendering from rendering on another entity.
        SwordTrailClient.begin(entity, stack, context);
    }

    @Inject(method = "renderItem", at = @At("RETURN"))
    private void ralteTix$endSword(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight, CallbackInfo ci) {
        // end runs at the normal return so that state from this item is cleared before the next
        // renderItem call begins.
        SwordTrailClient.end();
    }
}
