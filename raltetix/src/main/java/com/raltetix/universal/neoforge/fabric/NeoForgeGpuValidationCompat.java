/*
 * Reaches through NeoForge's validation wrappers by class-name comparison and reflection, so no
 * compile-time reference to those classes is needed.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;

/**
 * Unwraps NeoForge's GPU validation wrappers to the underlying device or texture; any other value
 * is returned unchanged.
 */
public final class NeoForgeGpuValidationCompat {
    private static final String VALIDATION_TEXTURE =
            "net.neoforged.neoforge.client.blaze3d.validation.ValidationGpuTexture";
    private static final String VALIDATION_DEVICE =
            "net.neoforged.neoforge.client.blaze3d.validation.ValidationGpuDevice";

    private NeoForgeGpuValidationCompat() {
    }

    public static GpuTexture unwrapTexture(GpuTexture texture) {
        Object unwrapped = unwrap(texture, VALIDATION_TEXTURE, "getRealTexture");
        // Falls back to the original when the getter returns null or an object of the wrong type.
        return unwrapped instanceof GpuTexture realTexture ? realTexture : texture;
    }

    public static GpuDevice unwrapDevice(GpuDevice device) {
        Object unwrapped = unwrap(device, VALIDATION_DEVICE, "getRealDevice");
        return unwrapped instanceof GpuDevice realDevice ? realDevice : device;
    }

    private static Object unwrap(Object value, String wrapperName, String methodName) {
        // Only an exact class-name match is unwrapped, so subclasses and nulls pass through
        // unchanged.
        if (value == null || !wrapperName.equals(value.getClass().getName())) {
            return value;
        }
        try {
            // getMethod finds only public methods. Any reflective failure, including an exception
            // thrown by the getter, returns the wrapper itself.
            return value.getClass().getMethod(methodName).invoke(value);
        } catch (ReflectiveOperationException ignored) {
            return value;
        }
    }
}
