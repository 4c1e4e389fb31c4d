// Stand-in for the game's sound events that the project names.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent PLAYER_ATTACK_CRIT = create("entity.player.attack.crit");
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = create("entity.player.attack.knockback");
    public static final SoundEvent PLAYER_ATTACK_NODAMAGE = create("entity.player.attack.nodamage");
    public static final SoundEvent PLAYER_ATTACK_STRONG = create("entity.player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = create("entity.player.attack.sweep");
    public static final SoundEvent PLAYER_ATTACK_WEAK = create("entity.player.attack.weak");

    private SoundEvents() {
    }

    /**
     * Not registered anywhere, unlike the game, which registers each sound event.
     */
    private static SoundEvent create(String name) {
        return new SoundEvent(Identifier.withDefaultNamespace(name));
    }
}
