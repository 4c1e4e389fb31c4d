// Stand-in for the game's level: its entities, blocks (air unless set), game time and sounds (a played sound is printed by
// the host).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds entities in a list and blocks in a map, without the game's chunks, lighting or block
 * updates.
 */
public abstract class Level implements BlockAndTintGetter {
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private long gameTime;
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();

    /** Every entity in the level, in the order they were added. */
    public List<Entity> entities() {
        return List.copyOf(this.entities);
    }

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

    public boolean isClientSide() {
        // Returns false, whereas the game's client level returns true.
        return false;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    public WorldBorder getWorldBorder() {
        return this.worldBorder;
    }

    /** Particles are only shown on the client (ClientLevel). */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
    }

    /** Full daylight everywhere: this level has no light engine. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return 15;
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state) {
        // Never fails; the game's level returns false outside the build height.
        this.blocks.put(pos.immutable(), state);
        return true;
    }

    /** The first solid block along the ray, found by stepping a twentieth of a block at a time. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 delta = context.getTo().subtract(context.getFrom());
        // Samples every twentieth of a block and ignores the block and fluid modes; the game walks
        // each crossed block exactly, so its hit point lies on the face.
        int steps = Math.max(1, (int) Math.ceil(delta.length() * 20.0));
        BlockPos previous = BlockPos.containing(context.getFrom().x, context.getFrom().y, context.getFrom().z);
        for (int step = 0; step <= steps; step++) {
            Vec3 point = context.getFrom().add(delta.scale(step / (double) steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) {
                return new BlockHitResult(point, face(previous, pos), pos, false);
            }
            previous = pos;
        }
        BlockPos end = BlockPos.containing(context.getTo().x, context.getTo().y, context.getTo().z);
        return BlockHitResult.miss(context.getTo(), Direction.UP, end);
    }

    private static Direction face(BlockPos from, BlockPos hit) {
        for (Direction direction : Direction.values()) {
            if (hit.relative(direction).equals(from)) {
                return direction;
            }
        }
        return Direction.UP;
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only prints, where the game's level plays it to nearby players.
        host.Host.print("sound " + sound.location() + " at " + Math.round(x) + " " + Math.round(y) + " " + Math.round(z));
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source) {
        playSound(except, x, y, z, sound, source, 1.0F, 1.0F);
    }
}
