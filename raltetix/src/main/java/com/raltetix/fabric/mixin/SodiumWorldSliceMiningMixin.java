/*
 * Targets an optional renderer's world slice class under both package names listed, with remapping
 * off because those names are not game classes. Before getBlockState(int,int,int) runs, it returns
 * the hidden compilation state when shouldHideModern accepts the coordinates, which keeps the
 * block out of that renderer's chunk meshes in the same way as the vanilla section mixin. @Pseudo
 * and require = 0 let it load when neither class exists.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackClient;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "net.caffeinemc.mods.sodium.client.world.LevelSlice",
        "me.jellysquid.mods.sodium.client.world.WorldSlice"
}, remap = false)
abstract class SodiumWorldSliceMiningMixin {
    @Inject(method = "getBlockState(III)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void ralteTix$airForMiningTarget(int x, int y, int z,
                                              CallbackInfoReturnable<BlockState> cir) {
        if (MiningBlockFeedbackClient.shouldHideModern(x, y, z))
            cir.setReturnValue(MiningBlockFeedbackClient.hiddenCompilationState());
    }
}
