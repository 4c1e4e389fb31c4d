// Stand-in for the GPU colour target settings.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(boolean blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(false);
}
