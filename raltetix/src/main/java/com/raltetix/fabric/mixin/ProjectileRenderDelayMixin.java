/*
 * Hooks the client entity render dispatcher's visibility check so that an entity it would
 * otherwise draw is skipped whenever ProjectileRenderDelayClient.shouldHide reports it.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.ProjectileRenderDelayClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(EntityRenderDispatcher.class)
abstract class ProjectileRenderDelayMixin {
    /**
     * Injected at RETURN so it sees the result the dispatcher already computed, and cancellable so
     * that result can be replaced.
     */
    @Inject(
        method = "shouldRender",
        at = @At("RETURN"),
        cancellable = true
    )
    private void ralteTix$hideFirstProjectileTick(Entity entity, Frustum frustum, double cameraX, double cameraY,
        double cameraZ, CallbackInfoReturnable<Boolean> cir) {
        // The original result is tested first, so shouldHide is consulted only for entities that
        // already pass the normal checks, and an entity already culled stays culled.
        if (cir.getReturnValueZ() && ProjectileRenderDelayClient.shouldHide(entity)) {
            cir.setReturnValue(false);
        }
    }
}
