// Stand-in for the GPU device (nothing is drawn).
package com.mojang.blaze3d.systems;

public interface GpuDevice {
}
