/*
 * Sets up the client side: two key bindings under one category, the free-look hookup,
 * RalteTixClientCore with a network bridge and the eye-editor key, providers for four particle
 * types, and receivers for the four server-to-client payloads. Each received payload is moved onto
 * the client thread before RalteTixClientCore.handle processes it, and RalteTixClientCore.tick
 * runs at the end of every client tick.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.platform.InputConstants;
import com.raltetix.RalteTixParticles;
import com.raltetix.network.AttackAnimationPayload;
import com.raltetix.network.CombatConfigPayload;
import com.raltetix.network.EyeSettingsPayload;
import com.raltetix.network.HitFeedbackPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class RalteTixFabricClient implements ClientModInitializer {
    /**
     * The category is created once, when the class is loaded, and both key mappings below use it.
     */
    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("vivid_move", "controls")
    );

    @Override
    public void onInitializeClient() {
        // The eye-editor key defaults to V and is handed to RalteTixClientCore.initialize.
        var configKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.vivid_move.eye_editor",
                InputConstants.KEY_V,
                KEY_CATEGORY
        ));
        // UNKNOWN means the free-look key starts unbound until the player assigns it.
        var freeLookKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.vivid_move.free_look",
                InputConstants.UNKNOWN.getValue(),
                KEY_CATEGORY
        ));
        FreeLookClient.register(freeLookKey);
        // RalteTixClientCore reaches the network only through this bridge. canSend reports
        // whether the server accepts a payload type, for example false on a server without the
        // mod.
        RalteTixClientCore.initialize(new RalteTixClientCore.NetworkBridge() {
            @Override
            public boolean canSend(CustomPacketPayload.Type<?> type) {
                return ClientPlayNetworking.canSend(type);
            }

            @Override
            public void send(CustomPacketPayload payload) {
                ClientPlayNetworking.send(payload);
            }
        }, configKey);

        // Both white particle types share one factory, and the boolean selects the large or small
        // variant.
        ParticleProviderRegistry.getInstance().register(RalteTixParticles.WHITE_LARGE,
                sprites -> WhiteSquareParticle.provider(sprites, true));
        ParticleProviderRegistry.getInstance().register(RalteTixParticles.WHITE_SMALL,
                sprites -> WhiteSquareParticle.provider(sprites, false));
        // Impact-wave and minecart-spark particles use their own classes' provider factories.
        ParticleProviderRegistry.getInstance().register(RalteTixParticles.IMPACT_WAVE,
                ImpactWaveParticle::provider);
        ParticleProviderRegistry.getInstance().register(RalteTixParticles.MINECART_SPARK,
                MinecartSparkParticle::provider);
        // Receivers forward to handle through execute, so the handling runs on the client thread
        // rather than the network thread.
        ClientPlayNetworking.registerGlobalReceiver(AttackAnimationPayload.TYPE,
                (payload, context) -> context.client().execute(() -> RalteTixClientCore.handle(payload)));
        ClientPlayNetworking.registerGlobalReceiver(HitFeedbackPayload.TYPE,
                (payload, context) -> context.client().execute(() -> RalteTixClientCore.handle(payload)));
        ClientPlayNetworking.registerGlobalReceiver(CombatConfigPayload.TYPE,
                (payload, context) -> context.client().execute(() -> RalteTixClientCore.handle(payload)));
        ClientPlayNetworking.registerGlobalReceiver(EyeSettingsPayload.TYPE,
                (payload, context) -> context.client().execute(() -> RalteTixClientCore.handle(payload)));

        ClientTickEvents.END_CLIENT_TICK.register(RalteTixClientCore::tick);
    }

}
