// Stand-in for the game's survival inventory screen. The mod only tests whether it is open.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class InventoryScreen extends Screen {
    public InventoryScreen(Component title) {
        super(title);
    }
}
