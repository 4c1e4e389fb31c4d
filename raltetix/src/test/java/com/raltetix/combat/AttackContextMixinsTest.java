/*
 * Exercises AttackContext, opened with try-with-resources, against hits on zombies in the
 * overworld. While a context is open, damage to its target and knockback are scaled, other victims
 * follow its settings, and attack sounds can be muted. Once it is closed, hits act plainly again.
 * Sounds are checked through the lines the host prints after a mark.
 */
package com.raltetix.combat;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.mark;
import static com.raltetix.HostSupport.since;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;


import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

class AttackContextMixinsTest {
    private final ServerLevel level = host().server().overworld();
    private final DamageSource source = new DamageSource("player", null);

    @Test
    void damageAndKnockbackAreScaledOnlyInsideAnAttack() {
        Mob target = new Mob(EntityType.ZOMBIE, this.level);
        Mob bystander = new Mob(EntityType.ZOMBIE, this.level);
        try (AttackContext ignored = AttackContext.enter(2.0F, 3.0F, false, true, target.getId(), 0.0F)) {
            target.hurtServer(this.level, this.source, 4.0F);
            bystander.hurtServer(this.level, this.source, 4.0F);
            // The knockback strength of 0.1 is multiplied by the 3.0 factor, so the zero starting
            // motion becomes -0.3 along z, against the given direction.
            target.knockback(0.1, 0.0, 1.0);
            // Contexts do not nest: entering while one is open throws.
            assertThrows(IllegalStateException.class, () -> AttackContext.enter(1.0F, 1.0F));
        }
        // Forced critical: 4 * 2 * 1.5 = 12. A victim other than the intended target takes nothing.
        assertEquals(8.0F, target.getHealth(), 1.0E-4F);
        assertEquals(20.0F, bystander.getHealth());
        assertEquals(-0.3, target.getDeltaMovement().z, 1.0E-6);

        // Even with a zero damage factor and a target id of -1, the bystander is expected to lose
        // 1 health, going from 20 to 19.
        try (AttackContext ignored = AttackContext.enter(0.0F, 1.0F, false, false, -1, 1.0F)) {
            bystander.hurtServer(this.level, this.source, 4.0F);
        }
        assertEquals(19.0F, bystander.getHealth(), 1.0E-4F);
        // Outside any context the 4 damage is unscaled, taking the target from 8 to 4.
        target.hurtServer(this.level, this.source, 4.0F);
        assertEquals(4.0F, target.getHealth(), 1.0E-4F);
    }

    @Test
    void attackSoundsAreSilencedWhileAnAttackSuppressesThem() {
        int mark = mark();
        // True mutes attack sounds for this context, but the zombie hurt sound is not an attack
        // sound and is still printed.
        try (AttackContext ignored = AttackContext.enter(1.0F, 1.0F, true)) {
            this.level.playSound(null, 0, 0, 0, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.0F);
            this.level.playSound(null, 0, 0, 0, SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS);
            this.level.playSound(null, 0, 0, 0, new net.minecraft.sounds.SoundEvent(
                    net.minecraft.resources.Identifier.withDefaultNamespace("entity.zombie.hurt")), SoundSource.HOSTILE);
        }
        try (AttackContext ignored = AttackContext.enter(1.0F, 1.0F, false)) {
            this.level.playSound(null, 0, 0, 0, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS);
        }
        // Only two lines appear because the sweep and no-damage sounds were dropped, while the
        // crit plays since the second context does not mute.
        assertEquals(2, since(mark).size(), since(mark).toString());
        assertEquals("sound minecraft:entity.zombie.hurt at 0 0 0", since(mark).get(0));
        assertEquals("sound minecraft:entity.player.attack.crit at 0 0 0", since(mark).get(1));
    }
}
