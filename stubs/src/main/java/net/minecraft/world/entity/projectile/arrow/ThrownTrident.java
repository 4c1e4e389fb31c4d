// Stand-in for the game's thrown trident.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Has no loyalty return or hit damage, unlike the game's trident.
 */
public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }
}
