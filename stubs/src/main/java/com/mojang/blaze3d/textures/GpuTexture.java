// Stand-in for a GPU texture (nothing is drawn).
package com.mojang.blaze3d.textures;

public abstract class GpuTexture {
}
