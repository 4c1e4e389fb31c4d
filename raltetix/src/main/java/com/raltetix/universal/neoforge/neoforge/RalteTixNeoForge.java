/*
 * NeoForge entry point that connects the shared combat, eye-settings and server-config logic to
 * the loader. The constructor registers the particle types and attaches listeners.
 * registerPayloads binds four serverbound handlers that call CombatController, ServerEyeSettings
 * and RalteTixServerConfig and reply with clientbound payloads. Login, logout and command hooks
 * keep each client's copy of the combat flag and of other players' eye settings current.
 * Clientbound payloads go to RalteTixNeoForgeClient, which is only set up on a client
 * distribution.
 */
package com.raltetix.universal.neoforge.neoforge;

import com.raltetix.RalteTix;
import com.raltetix.RalteTixParticles;
import com.raltetix.combat.AttackDefinition;
import com.raltetix.combat.CombatController;
import com.raltetix.config.RalteTixServerConfig;
import com.raltetix.data.WeaponAttackManager;
import com.raltetix.network.AttackAnimationPayload;
import com.raltetix.network.AttackIntentPayload;
import com.raltetix.network.ChargeStartPayload;
import com.raltetix.network.CombatConfigPayload;
import com.raltetix.network.EyeSettingsPayload;
import com.raltetix.network.EyeSettingsUpdatePayload;
import com.raltetix.network.HitFeedbackPayload;
import com.raltetix.network.ServerConfigUpdatePayload;
import com.raltetix.network.ServerEyeSettings;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod id must match the "vivid_move" namespace used below for particles, packs and the reload
 * listener id.
 */
@Mod("vivid_move")
public final class RalteTixNeoForge {
	public RalteTixNeoForge(IEventBus modBus, ModContainer modContainer) {
		RalteTix.init();
		RalteTixServerConfig.load();

		// The suppliers return the instances held in RalteTixParticles, so the client provider
		// registration refers to the same objects.
		DeferredRegister<ParticleType<?>> particles =
				DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "vivid_move");
		particles.register("white_large", () -> RalteTixParticles.WHITE_LARGE);
		particles.register("white_small", () -> RalteTixParticles.WHITE_SMALL);
		particles.register("impact_wave", () -> RalteTixParticles.IMPACT_WAVE);
		particles.register("minecart_spark", () -> RalteTixParticles.MINECART_SPARK);
		// Attaching the DeferredRegister to the mod bus is what makes the four entries above reach
		// the particle registry; without it they are never registered.
		particles.register(modBus);

		modBus.addListener(this::registerPayloads);
		modBus.addListener(this::addBuiltInPack);
		NeoForge.EVENT_BUS.addListener(this::addReloadListener);
		NeoForge.EVENT_BUS.addListener(this::registerCommands);
		NeoForge.EVENT_BUS.addListener(this::playerLoggedIn);
		NeoForge.EVENT_BUS.addListener(this::playerLoggedOut);
		// RalteTixNeoForgeClient uses client-only classes such as Minecraft and KeyMapping, so it
		// is only touched when running on a client.
		if (FMLEnvironment.getDist().isClient()) {
			RalteTixNeoForgeClient.register(modBus, modContainer);
		}
	}

	private void registerPayloads(final RegisterPayloadHandlersEvent event) {
		// Version "1" labels the channel, and optional() lets peers that lack these payloads still
		// connect.
		PayloadRegistrar registrar = event.registrar("1").optional();
		registrar.playToServer(ChargeStartPayload.TYPE, ChargeStartPayload.CODEC,
				(payload, context) -> {
					// The cast holds because playToServer handlers receive packets sent by a
					// connected player on the server.
					ServerPlayer player = (ServerPlayer) context.player();
					AttackDefinition attack = CombatController.beginCharge(player, payload.attackType());
					// A null definition means no charge was started, so no START animation is
					// sent.
					if (attack != null) {
						broadcastAnimation(player, new AttackAnimationPayload(player.getId(), attack.type(), AttackAnimationPayload.START,
								attack.chargeFreezeTick(), attack.range(), attack.arcDegrees(), attack.maxTargets()));
					}
				});
		registrar.playToServer(AttackIntentPayload.TYPE, AttackIntentPayload.CODEC,
				(payload, context) -> {
					ServerPlayer player = (ServerPlayer) context.player();
					AttackDefinition attack = CombatController.attack(player, payload.heldTicks(),
							payload.entityIds(), payload.penetrationDepths(), payload.attackStrength(),
							payload.critical());
					// A null result means CombatController rejected the attack; no feedback or
					// RELEASE animation is sent.
					if (attack == null) {
						return;
					}
					// The client reports the ids it hit, but only ids that
					// CombatController.didLand confirms produce feedback.
					for (int targetId : payload.entityIds()) {
						if (!CombatController.didLand(player, targetId)) {
							continue;
						}
						// getEntity may return null for an unknown id; the instanceof check below
						// then fails, so only the attacker gets feedback.
						Entity target = player.level().getEntity(targetId);
						HitFeedbackPayload feedback = new HitFeedbackPayload(player.getId(), targetId,
								attack.type(), CombatController.impactWaveMode(player, targetId));
						// The attacker always receives feedback, even when the target is not
						// living or is out of range.
						PacketDistributor.sendToPlayer(player, feedback);
						// 64.0 is a squared distance, so the limit is 8 blocks. For example, a
						// target 7 blocks away (49) is relayed, one 9 blocks away (81) is not.
						if (target instanceof LivingEntity living
								&& player.distanceToSqr(living) <= 64.0 && player.level().getServer() != null) {
							for (ServerPlayer observer : player.level().getServer().getPlayerList().getPlayers()) {
								// Observers must share the target's level and be within 8 blocks
								// of it; the attacker is skipped because it was already sent the
								// feedback.
								if (observer != player && observer.level() == living.level()
										&& observer.distanceToSqr(living) <= 64.0) {
									PacketDistributor.sendToPlayer(observer, feedback);
								}
							}
						}
					}
					// RELEASE goes to the attacker and every player tracking them, after all hit
					// feedback.
					broadcastAnimation(player, new AttackAnimationPayload(player.getId(), attack.type(), AttackAnimationPayload.RELEASE,
							attack.chargeFreezeTick(), attack.range(), attack.arcDegrees(), attack.maxTargets()));
				});
		registrar.playToServer(EyeSettingsUpdatePayload.TYPE, EyeSettingsUpdatePayload.CODEC,
				(payload, context) -> {
					ServerPlayer player = (ServerPlayer) context.player();
					// update stores the sender's settings under their UUID and returns the payload
					// to relay; every other online player gets it, in any dimension.
					EyeSettingsPayload relayed = ServerEyeSettings.update(player.getUUID(), payload.settings());
					if (player.level().getServer() != null) {
						for (ServerPlayer observer : player.level().getServer().getPlayerList().getPlayers()) {
							if (observer != player) {
								PacketDistributor.sendToPlayer(observer, relayed);
							}
						}
					}
				});
		registrar.playToServer(ServerConfigUpdatePayload.TYPE, ServerConfigUpdatePayload.CODEC,
				(payload, context) -> {
					ServerPlayer player = (ServerPlayer) context.player();
					// A player without gamemaster permission changes nothing and is sent the
					// current server value instead, so their client shows the real state again.
					if (!player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
						sendCombatConfig(player);
						return;
					}
					RalteTixServerConfig.setSpecialCombatEnabled(payload.combatEnabled());
					if (player.level().getServer() != null) {
						// After a permitted change, every online player, sender included, is sent
						// the new flag.
						for (ServerPlayer online : player.level().getServer().getPlayerList().getPlayers()) {
							sendCombatConfig(online);
						}
					}
				});
		// These handlers only run when the packets arrive on the client, where
		// RalteTixNeoForgeClient has been registered.
		registrar.playToClient(AttackAnimationPayload.TYPE, AttackAnimationPayload.CODEC,
				(payload, context) -> RalteTixNeoForgeClient.handle(payload));
		registrar.playToClient(HitFeedbackPayload.TYPE, HitFeedbackPayload.CODEC,
				(payload, context) -> RalteTixNeoForgeClient.handle(payload));
		registrar.playToClient(CombatConfigPayload.TYPE, CombatConfigPayload.CODEC,
				(payload, context) -> RalteTixNeoForgeClient.handle(payload));
		registrar.playToClient(EyeSettingsPayload.TYPE, EyeSettingsPayload.CODEC,
				(payload, context) -> RalteTixNeoForgeClient.handle(payload));
	}

	/** Registers the bundled combat data pack or default resource pack as a built-in pack. */
	private void addBuiltInPack(final AddPackFindersEvent event) {
		// The event fires once per pack type: SERVER_DATA selects the combat data pack, any other
		// type selects the default resource pack.
		boolean data = event.getPackType() == PackType.SERVER_DATA;
		Identifier location = Identifier.fromNamespaceAndPath("vivid_move",
				data ? "resourcepacks/vivid_move_combat" : "resourcepacks/vivid_move_default");
		// The true argument makes the pack always active, and BOTTOM places it below other packs
		// so they can override its contents.
		event.addPackFinders(location, event.getPackType(),
				Component.translatableWithFallback(data ? "pack.vivid_move.combat.title"
						: "pack.vivid_move.default.title",
						data ? "Vivid Move — Combat Data" : "Vivid Move — Animations & Visuals"),
				PackSource.BUILT_IN, true, Pack.Position.BOTTOM);
	}

	private void addReloadListener(final AddServerReloadListenersEvent event) {
		// Registered under vivid_move:weapon_attacks so WeaponAttackManager reloads together with
		// server data packs.
		event.addListener(Identifier.fromNamespaceAndPath("vivid_move", "weapon_attacks"), WeaponAttackManager.INSTANCE);
	}

	private void playerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// The joining player first gets the combat flag, then the stored eye settings of every
			// other player; their own entry is skipped.
			sendCombatConfig(player);
			for (EyeSettingsPayload settings : ServerEyeSettings.all()) {
				if (!settings.playerId().equals(player.getUUID())) {
					PacketDistributor.sendToPlayer(player, settings);
				}
			}
		}
	}

	private void playerLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Removing the entry on logout keeps departed players' settings from being sent to
			// later joiners.
			ServerEyeSettings.remove(player.getUUID());
		}
	}

	private void registerCommands(final RegisterCommandsEvent event) {
		// Builds /raltetix combat enable and /raltetix combat disable, both limited to sources
		// with gamemaster permission.
		event.getDispatcher().register(Commands.<CommandSourceStack>literal("raltetix")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				.then(Commands.literal("combat")
					.then(Commands.literal("enable")
						.executes(context -> setCombat(context.getSource(), true)))
					.then(Commands.literal("disable")
						.executes(context -> setCombat(context.getSource(), false)))));
	}

	private static void broadcastAnimation(ServerPlayer player, AttackAnimationPayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
	}

	/**
	 * Sets the flag, pushes it to all online players, and returns 1 as the command's success
	 * count; true on sendSuccess also shows the message to other operators.
	 */
	private static int setCombat(CommandSourceStack source, boolean enabled) {
		RalteTixServerConfig.setSpecialCombatEnabled(enabled);
		for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
			sendCombatConfig(player);
		}
		source.sendSuccess(() -> Component.literal("Vivid Move special combat " + (enabled ? "enabled" : "disabled")), true);
		return 1;
	}

	private static void sendCombatConfig(ServerPlayer player) {
		// Each payload also carries whether this recipient has gamemaster permission, so every
		// player receives their own value.
		PacketDistributor.sendToPlayer(player, new CombatConfigPayload(
				RalteTixServerConfig.specialCombatEnabled(),
				player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)));
	}
}
