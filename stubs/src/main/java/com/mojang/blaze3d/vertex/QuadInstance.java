// Stand-in for the game's per-corner lighting of a quad: colour and packed light per corner, and
// the overlay.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lightCoords = new int[4];
    private int overlayCoords;

    public int getColor(int vertex) {
        return this.colors[vertex];
    }

    public void setColor(int vertex, int argb) {
        this.colors[vertex] = argb;
    }

    public void setColor(int argb) {
        java.util.Arrays.fill(this.colors, argb);
    }

    public int getLightCoords(int vertex) {
        return this.lightCoords[vertex];
    }

    public void setLightCoords(int vertex, int packedLight) {
        this.lightCoords[vertex] = packedLight;
    }

    public void setLightCoords(int packedLight) {
        java.util.Arrays.fill(this.lightCoords, packedLight);
    }

    public int overlayCoords() {
        return this.overlayCoords;
    }

    public void setOverlayCoords(int overlayCoords) {
        this.overlayCoords = overlayCoords;
    }
}
