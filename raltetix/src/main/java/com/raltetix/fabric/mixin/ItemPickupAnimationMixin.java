package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.ItemPickupAnimationClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ItemPickupParticle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(ItemPickupParticle.class)
abstract class ItemPickupAnimationMixin {
    @Shadow private int life;

    @Inject(method = "<init>(Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;Lnet/minecraft/client/renderer/RenderBuffers;Lnet/minecraft/client/multiplayer/ClientLevel;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"))
    private void ralteTix$spawnPickupPlane(
            EntityRenderDispatcher dispatcher, RenderBuffers buffers, ClientLevel level,
            Entity item, Entity player, CallbackInfo ci
    ) {
        // The plane spawns at the item's vertical middle: with y=64 and getBbHeight of 0.25, it
        // spawns at 64.125.
        ItemPickupAnimationClient.spawnPlane(
                item.getX(), item.getY() + item.getBbHeight() * 0.5, item.getZ());
    }

    /**
     * The dispatcher call is wrapped so the scale affects only this entity. The
     * pushPose/popPose pair keeps it out of later draws.
     */
    @Redirect(
            method = "render(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/client/Camera;F)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void ralteTix$renderScaledPickup(
            EntityRenderDispatcher dispatcher, Entity entity, double x, double y, double z,
            float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light
    ) {
        pose.pushPose();
        // The pose is moved by x, y and z before the scale is applied, so those offsets keep their
        // size: with a scale of 0.5, x=2 still moves by 2.
        float scale = ItemPickupAnimationClient.scale(this.life, partialTick);
        pose.translate(x, y, z);
        pose.scale(scale, scale, scale);
        dispatcher.render(entity, 0.0, 0.0, 0.0, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }
}
