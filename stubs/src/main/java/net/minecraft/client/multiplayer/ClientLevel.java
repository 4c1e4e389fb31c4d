// Stand-in for the game's client-side level: its players, changed blocks marked for a rebuild, and
// particles handed to the particle engine.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    @Override
    public boolean isClientSide() {
        return true;
    }

    public List<AbstractClientPlayer> players() {
        return entities().stream()
                .filter(AbstractClientPlayer.class::isInstance)
                .map(AbstractClientPlayer.class::cast)
                .toList();
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities();
    }

    public Player getPlayerByUUID(UUID id) {
        return players().stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    /** A changed block marks its section for a rebuild. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        Minecraft.getInstance().levelExtractor.blockChanged(pos);
        return super.setBlock(pos, state);
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        // Every particle goes straight to the engine here, while the game's client level first
        // drops particles by the particles option and by distance from the camera.
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }
}
