/*
 * Client-side half of the NeoForge setup, reached only through register, which RalteTixNeoForge
 * calls on a client distribution. register connects RalteTixClientCore to NeoForge networking
 * through a NetworkBridge, hands the free-look key to FreeLookClient, and attaches listeners for
 * key mappings, particle providers and client ticks. The static handle overloads receive
 * clientbound payloads from the common handlers and pass each one straight to RalteTixClientCore.
 */
package com.raltetix.universal.neoforge.neoforge;

import com.raltetix.RalteTixParticles;
import com.raltetix.fabric.FreeLookClient;
import com.raltetix.fabric.ImpactWaveParticle;
import com.raltetix.fabric.MinecartSparkParticle;
import com.raltetix.fabric.RalteTixClientConfig;
import com.raltetix.fabric.RalteTixClientCore;
import com.raltetix.fabric.WhiteSquareParticle;
import com.raltetix.network.AttackAnimationPayload;
import com.raltetix.network.CombatConfigPayload;
import com.raltetix.network.EyeSettingsPayload;
import com.raltetix.network.HitFeedbackPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

public final class RalteTixNeoForgeClient {
	/**
	 * The category and both keys are created when the class loads, so the same KeyMapping objects
	 * are given to the client core and to the registration event.
	 */
	private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(
			Identifier.fromNamespaceAndPath("vivid_move", "controls"));
	private static final KeyMapping CONFIG_KEY = new KeyMapping(
			"key.vivid_move.eye_editor", GLFW.GLFW_KEY_V, KEY_CATEGORY);
	/**
	 * GLFW_KEY_UNKNOWN leaves free look unbound until the player assigns a key.
	 */
	private static final KeyMapping FREE_LOOK_KEY = new KeyMapping(
			"key.vivid_move.free_look", GLFW.GLFW_KEY_UNKNOWN, KEY_CATEGORY);

	private RalteTixNeoForgeClient() {
	}

	public static void register(IEventBus modBus, ModContainer modContainer) {
		// Supplies the mod's config screen when opened from the mod list, with the calling screen
		// as parent.
		modContainer.registerExtensionPoint(IConfigScreenFactory.class,
				(container, parent) -> RalteTixClientConfig.screen(parent));
		RalteTixClientCore.initialize(new RalteTixClientCore.NetworkBridge() {
			@Override
			public boolean canSend(CustomPacketPayload.Type<?> type) {
				ClientPacketListener connection = Minecraft.getInstance().getConnection();
				// Since the channel is optional, a server without these payloads has no matching
				// channel; canSend is then false, and it is also false with no connection.
				return connection != null && NetworkRegistry.hasChannel(connection, type.id());
			}

			@Override
			public void send(CustomPacketPayload payload) {
				ClientPacketDistributor.sendToServer(payload);
			}
		}, CONFIG_KEY);
		FreeLookClient.register(FREE_LOOK_KEY);
		modBus.addListener(RalteTixNeoForgeClient::registerKeys);
		modBus.addListener(RalteTixNeoForgeClient::registerParticles);
		NeoForge.EVENT_BUS.addListener(RalteTixNeoForgeClient::clientTick);
	}

	/**
	 * Keys only appear in the controls menu and receive input after this event registers them.
	 */
	private static void registerKeys(RegisterKeyMappingsEvent event) {
		event.register(CONFIG_KEY);
		event.register(FREE_LOOK_KEY);
	}

	private static void registerParticles(RegisterParticleProvidersEvent event) {
		// The true or false flag chooses between the large and small variant of the same white
		// square particle.
		event.registerSpriteSet(RalteTixParticles.WHITE_LARGE, sprites -> WhiteSquareParticle.provider(sprites, true));
		event.registerSpriteSet(RalteTixParticles.WHITE_SMALL, sprites -> WhiteSquareParticle.provider(sprites, false));
		event.registerSpriteSet(RalteTixParticles.IMPACT_WAVE, ImpactWaveParticle::provider);
		event.registerSpriteSet(RalteTixParticles.MINECART_SPARK, MinecartSparkParticle::provider);
	}

	/**
	 * Post runs after the client's own tick, once per tick, driving RalteTixClientCore's per-tick
	 * work.
	 */
	private static void clientTick(ClientTickEvent.Post event) {
		RalteTixClientCore.tick(Minecraft.getInstance());
	}

	/**
	 * The four handle overloads differ only by payload type and let the common handlers forward to
	 * RalteTixClientCore.
	 */
	public static void handle(AttackAnimationPayload payload) {
		RalteTixClientCore.handle(payload);
	}

	public static void handle(HitFeedbackPayload payload) {
		RalteTixClientCore.handle(payload);
	}

	public static void handle(CombatConfigPayload payload) {
		RalteTixClientCore.handle(payload);
	}

	public static void handle(EyeSettingsPayload payload) {
		RalteTixClientCore.handle(payload);
	}
}
