/*
 * Reads a model part's children map, keyed by child name, so callers can walk a model's part tree.
 */
package com.raltetix.fabric.mixin;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartChildrenAccessor {
    @Accessor("children")
    Map<String, ModelPart> ralteTix$getChildren();
}
