// Stand-in for the game's level: its entities, game time and sounds (a played sound is printed by
// the host).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    public long getGameTime() {
        return this.gameTime;
    }

    public void addFreshEntity(Entity entity) {
        this.entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        this.entities.remove(entity);
    }

    public Entity getEntity(int id) {
        return this.entities.stream().filter(entity -> entity.getId() == id).findFirst().orElse(null);
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        return this.entities.stream()
                .filter(entity -> entity != except && entity.getBoundingBox().intersects(area) && filter.test(entity))
                .toList();
    }

    /** Advances the game time and ticks every entity; dead ones are taken out. */
    public void tick() {
        this.gameTime++;
        for (Entity entity : new ArrayList<>(this.entities)) {
            entity.tick();
        }
        this.entities.removeIf(entity -> !entity.isAlive());
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        host.Host.print("sound " + sound.location() + " at " + Math.round(x) + " " + Math.round(y) + " " + Math.round(z));
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source) {
        playSound(except, x, y, z, sound, source, 1.0F, 1.0F);
    }
}
