// Stand-in for the game's player inventory: the selected hotbar slot.
package net.minecraft.world.entity.player;

public class Inventory {
    private int selected;

    public int getSelectedSlot() {
        return this.selected;
    }

}
