/*
 * Returns the real texture or device behind NeoForge's validation wrappers, found by exact class
 * name and unwrapped by calling a getter reflectively, so no compile-time NeoForge dependency is
 * needed. Null, any other object or a failed call returns the argument unchanged.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;

public final class NeoForgeGpuValidationCompat {
    private static final String VALIDATION_TEXTURE =
            "net.neoforged.neoforge.client.blaze3d.validation.ValidationGpuTexture";
    private static final String VALIDATION_DEVICE =
            "net.neoforged.neoforge.client.blaze3d.validation.ValidationGpuDevice";

    private NeoForgeGpuValidationCompat() {
    }

    public static GpuTexture unwrapTexture(GpuTexture texture) {
        Object unwrapped = unwrap(texture, VALIDATION_TEXTURE, "getRealTexture");
        // A null or wrongly typed getter result also falls back to the original texture.
        return unwrapped instanceof GpuTexture gpuTexture ? gpuTexture : texture;
    }

    public static GpuDevice unwrapDevice(GpuDevice device) {
        Object unwrapped = unwrap(device, VALIDATION_DEVICE, "getRealDevice");
        return unwrapped instanceof GpuDevice gpuDevice ? gpuDevice : device;
    }

    private static Object unwrap(Object value, String wrapperName, String methodName) {
        // Exact class-name equality means subclasses of the wrapper are not unwrapped.
        if (value == null || !wrapperName.equals(value.getClass().getName())) {
            return value;
        }

        try {
            return value.getClass().getMethod(methodName).invoke(value);
        } catch (ReflectiveOperationException ignored) {
            return value;
        }
    }
}
