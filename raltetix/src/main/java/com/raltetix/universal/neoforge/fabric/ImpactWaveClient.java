package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.RalteTixParticles;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** Client-side collision and landing emitters. */
public final class ImpactWaveClient {
    /**
     * Only the local player is tracked. Other ids are pruned every 200 ticks.
     */
    private static final Map<Integer, FallState> FALLS = new HashMap<>();
    private static long tick;

    private ImpactWaveClient() {}

    public static void tick() {
        tick++;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) { FALLS.clear(); return; }
        // A new state takes the current ground flag, so a first tick on the ground is not read as
        // a landing.
        FallState state = FALLS.computeIfAbsent(player.getId(),
                id -> new FallState(player.onGround()));
        if (!player.onGround()) {
            // Keeps the largest fall distance seen during the airborne stretch.
            state.fall = Math.max(state.fall, (float) player.fallDistance);
        } else {
            // A ring appears only on the tick of landing after a fall over 5 blocks, just above
            // the feet and facing up.
            if (!state.ground && state.fall > 5.0f)
                spawn(new Vec3(player.getX(), player.getY() + 0.025, player.getZ()), new Vec3(0.0, 1.0, 0.0));
            state.fall = 0.0f;
        }
        state.ground = player.onGround();
        if (tick % 200 == 0L) FALLS.keySet().removeIf(id -> id != player.getId());
    }

    public static void spawn(Vec3 position, Vec3 normal) { spawn(position, normal, 1.0f); }

    public static void spawn(Vec3 position, Vec3 normal, float intensity) {
        spawn(position, normal, intensity, 1.0f);
    }

    /// `intensity` scales the ring size; `alphaMultiplier` scales its opacity.
    public static void spawn(Vec3 position, Vec3 normal, float intensity, float alphaMultiplier) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || !RalteTixClientConfig.impactWave()
                || RalteTixClientConfig.impactWaveStrength() <= 0.0f) return;
        // Size stays within 0.1-3.0, matching the range the particle decodes.
        float clampedImpact = Math.clamp(intensity, 0.1f, 3.0f);
        float alpha = Math.clamp(alphaMultiplier, 0.0f, 1.0f);
        // Fully opaque impacts stay in the plain 0.1-3.0 representation; translucent ones use an
        // offset band so the particle can distinguish the two from the received velocity. The band
        // holds the size in tenths, so the particle's floor can split it from the alpha.
        double encodedImpact = alpha >= 0.999f ? clampedImpact : 10.0 + Math.round(clampedImpact * 10.0f) / 10.0 + alpha * 0.1;
        // A near-zero normal defaults to up. The particle only receives this vector, so its length
        // carries the encoded value, e.g. intensity 1.5 at alpha 0.5 gives 11.55.
        Vec3 encodedNormal = (normal.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : normal.normalize())
                .scale(encodedImpact);
        // Emitted twice with opposite normals so the ring shows from both sides.
        client.level.addParticle(RalteTixParticles.IMPACT_WAVE, position.x, position.y, position.z,
                encodedNormal.x, encodedNormal.y, encodedNormal.z);
        // Mirrored ring facing the opposite way.
        client.level.addParticle(RalteTixParticles.IMPACT_WAVE, position.x, position.y, position.z,
                -encodedNormal.x, -encodedNormal.y, -encodedNormal.z);
    }

    // Per-player landing state.
    private static final class FallState {
        private boolean ground;
        private float fall;

        private FallState(boolean ground) { this.ground = ground; }
    }
}
