// Stand-in for the game's item data components that the project names.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.equipment.Equippable;

public final class DataComponents {
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = new DataComponentType<>("charged_projectiles");
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>("equippable");

    private DataComponents() {
    }
}
