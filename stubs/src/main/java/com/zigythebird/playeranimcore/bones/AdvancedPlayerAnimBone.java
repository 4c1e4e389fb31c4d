// Stand-in for the player animation library's bone with switches: whether a layer's result for
// this bone is used at all, and whether its position and its rotation are used. A new bone has
// every switch on; a layer or modifier turns one off to let the layers below show through.
package com.zigythebird.playeranimcore.bones;

public class AdvancedPlayerAnimBone extends PlayerAnimBone {
    private boolean enabled = true;
    private boolean positionEnabled = true;
    private boolean rotEnabled = true;

    public AdvancedPlayerAnimBone(String name) {
        super(name);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPositionEnabled() {
        return this.positionEnabled;
    }

    public void setPositionEnabled(boolean positionEnabled) {
        this.positionEnabled = positionEnabled;
    }

    public boolean isRotEnabled() {
        return this.rotEnabled;
    }

    public void setRotEnabled(boolean rotEnabled) {
        this.rotEnabled = rotEnabled;
    }
}
