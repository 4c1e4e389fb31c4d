// Stand-in for the GLFW input library: its constants, and the mouse button state that the host's
// input sets.
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_KEY_UNKNOWN = -1;
    public static final int GLFW_KEY_V = 86;
    private static final Set<Integer> MOUSE_DOWN = new HashSet<>();

    private GLFW() {
    }

    public static int glfwGetMouseButton(long window, int button) {
        return MOUSE_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }


    /** The host's input: a mouse button goes down or up. */
    public static void setMouseButton(int button, boolean down) {
        if (down) {
            MOUSE_DOWN.add(button);
        } else {
            MOUSE_DOWN.remove(button);
        }
    }

}
