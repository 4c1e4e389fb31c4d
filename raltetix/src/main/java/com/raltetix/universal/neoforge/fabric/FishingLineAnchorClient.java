/*
 * Records, per entity id, the world position of a point just in front of the first-person hand,
 * taken during rendering, so a fishing line can attach there. capture transforms a fixed offset by
 * the current pose and adds the camera position. anchor hands that position back only while the
 * option is on.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Remembers the real first-person fishing-hook attachment for world-space line submission. */
public final class FishingLineAnchorClient {
    private static final Map<Integer, Anchor> ANCHORS = new HashMap<>();
    private FishingLineAnchorClient() {}

    public static void capture(AbstractClientPlayer player, PoseStack poses) {
        if (!RalteTixClientConfig.fishingLineToRod()) return;
        Vector3f tip = new Vector3f(0.0f, -0.05f, -0.65f);
        poses.last().pose().transformPosition(tip);
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        ANCHORS.put(player.getId(), new Anchor(new Vec3(
                tip.x + camera.x, tip.y + camera.y, tip.z + camera.z), player.tickCount));
    }

    public static Vec3 anchor(Player player) {
        if (!RalteTixClientConfig.fishingLineToRod()) return null;
        Anchor anchor = ANCHORS.get(player.getId());
        // Entries are never removed; stale ones count as absent instead. For example, an anchor
        // captured at tick 100 is returned at tick 102 but not at 103.
        return anchor != null && player.tickCount - anchor.tick <= 2 ? anchor.position : null;
    }

    private record Anchor(Vec3 position, int tick) {}
}
