// Stand-in for the game's fishing hook renderer: where the line leaves the player's hand.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class FishingHookRenderer {
    /** The rod hand: a little in front of and beside the player's eyes, on the main arm's side. */
    public Vec3 getPlayerHandPos(Player player, float partialTick, float fovScale) {
        Vec3 eyes = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick);
        Vec3 side = new Vec3(-look.z, 0.0, look.x).normalize().scale(0.35);
        return eyes.add(look.scale(0.5)).add(side).add(0.0, -0.3, 0.0);
    }
}
