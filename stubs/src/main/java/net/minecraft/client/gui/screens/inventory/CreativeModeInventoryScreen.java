// Stand-in for the game's creative inventory screen. The mod only tests whether it is open.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreativeModeInventoryScreen extends Screen {
    public CreativeModeInventoryScreen(Component title) {
        super(title);
    }
}
