package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Stores each player's rendered rod tip for anchoring the fishing line. */
public final class FishingLineAnchorClient {
	/**
	 * Keyed by entity id. Entries are overwritten on each capture and never removed.
	 */
	private static final Map<Integer, Anchor> ANCHORS = new HashMap<>();

	private FishingLineAnchorClient() {}

	/** Records the rod tip from the current pose. */
	public static void capture(AbstractClientPlayer player, PoseStack poses) {
		if (!RalteTixClientConfig.fishingLineToRod()) return;
		// Rod tip in the current pose, made world-space by adding the camera position.
		Vector3f tip = new Vector3f(0.0F, -0.05F, -0.65F);
		// The pose is camera-relative, which is why the camera position is added next.
		poses.last().pose().transformPosition(tip);
		var camera = Minecraft.getInstance()
			.gameRenderer.mainCamera().position();
		ANCHORS.put(player.getId(), new Anchor(new Vec3(
			tip.x + camera.x, tip.y + camera.y, tip.z + camera.z), player.tickCount));
	}

	public static Vec3 anchor(Player player) {
		if (!RalteTixClientConfig.fishingLineToRod()) return null;
		Anchor anchor = ANCHORS.get(player.getId());
		// An anchor more than 2 ticks old counts as absent, so a player who was not rendered
		// recently gets null.
		return anchor != null && player.tickCount - anchor.tick <= 2 ? anchor.position : null;
	}

	private record Anchor(Vec3 position, int tick) {}
}
