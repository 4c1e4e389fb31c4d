// Stand-in for the game's mouse handler: a button event sets the input state and the matching key
// mapping (attack or use), which the game's tick then acts on.
package net.minecraft.client;

import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onButton(long handle, MouseButtonInfo input, int action) {
        boolean down = action == GLFW.GLFW_PRESS;
        GLFW.setMouseButton(input.button(), down);
        if (this.minecraft.gui.screen() != null) {
            return;
        }
        if (input.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            this.minecraft.options.keyAttack.setDown(down);
        } else if (input.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            this.minecraft.options.keyUse.setDown(down);
        }
    }
}
