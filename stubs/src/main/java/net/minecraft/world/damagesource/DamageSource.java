// Stand-in for the game's damage source: what kind of damage, and who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(String type, Entity attacker) {
    public Entity getEntity() {
        return this.attacker;
    }

    public net.minecraft.world.phys.Vec3 getSourcePosition() {
        return this.attacker == null ? null : this.attacker.position();
    }
}
