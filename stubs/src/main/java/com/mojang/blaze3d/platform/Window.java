// Stand-in for the game window: only its handle, which the input calls take.
package com.mojang.blaze3d.platform;

public class Window {
    public long handle() {
        return 1L;
    }
}
