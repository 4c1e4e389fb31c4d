package com.raltetix.fabric.mixin;

import com.raltetix.fabric.ItemPickupAnimationClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4599;
import net.minecraft.class_638;
import net.minecraft.class_693;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_693.class)
abstract class ItemPickupAnimationMixin {
    @Shadow private int field_3826;

    @Inject(method = "<init>(Lnet/minecraft/class_898;Lnet/minecraft/class_4599;Lnet/minecraft/class_638;Lnet/minecraft/class_1297;Lnet/minecraft/class_1297;)V", at = @At("TAIL"))
    private void ralteTix$spawnPickupPlane(
            class_898 dispatcher, class_4599 buffers, class_638 level,
            class_1297 item, class_1297 player, CallbackInfo ci
    ) {
        // The plane spawns at the item's vertical middle: with y=64 and method_17682 of 0.25, it
        // spawns at 64.125.
        ItemPickupAnimationClient.spawnPlane(
                item.method_23317(), item.method_23318() + item.method_17682() * 0.5, item.method_23321());
    }

    /**
     * The dispatcher call is wrapped so the scale affects only this entity. The
     * method_22903/method_22909 pair keeps it out of later draws.
     */
    @Redirect(
            method = "method_3074(Lnet/minecraft/class_4588;Lnet/minecraft/class_4184;F)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_898;method_3954(Lnet/minecraft/class_1297;DDDFFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V"))
    private void ralteTix$renderScaledPickup(
            class_898 dispatcher, class_1297 entity, double x, double y, double z,
            float yaw, float partialTick, class_4587 pose, class_4597 buffers, int light
    ) {
        pose.method_22903();
        // The scale is applied before the dispatcher adds x, y and z, so those offsets shrink too:
        // with a scale of 0.5, x=2 moves by only 1.
        float scale = ItemPickupAnimationClient.scale(this.field_3826, partialTick);
        pose.method_22905(scale, scale, scale);
        dispatcher.method_3954(entity, x, y, z, yaw, partialTick, pose, buffers, light);
        pose.method_22909();
    }
}
