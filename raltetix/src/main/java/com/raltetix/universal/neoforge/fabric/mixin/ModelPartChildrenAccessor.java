/*
 * Gives read access to a model part's private children map, keyed by child name, so code can walk
 * a part's named sub-parts.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartChildrenAccessor {
    @Accessor("children")
    Map<String, ModelPart> ralteTix$getChildren();
}
