/*
 * Registers the mod's common and server-side wiring at startup: built-in resource packs, a
 * server-data reload listener, the eight custom payload types, join and disconnect hooks, the
 * /raltetix command and the handlers for the four client-to-server payloads. Charge and attack
 * requests go to CombatController, and the resulting AttackDefinition drives animation broadcasts
 * to the attacker and to players tracking it. Attack requests also send hit feedback for each
 * target that landed. Eye settings are stored per player UUID in ServerEyeSettings and relayed to
 * other players. Combat enablement lives in RalteTixServerConfig, and every change is pushed to
 * every online player through sendCombatConfig.
 */
package com.raltetix.fabric;

import com.raltetix.RalteTix;
import com.raltetix.RalteTixParticles;
import com.raltetix.combat.AttackDefinition;
import com.raltetix.combat.CombatController;
import com.raltetix.config.RalteTixServerConfig;
import com.raltetix.network.AttackAnimationPayload;
import com.raltetix.network.AttackIntentPayload;
import com.raltetix.network.ChargeStartPayload;
import com.raltetix.network.CombatConfigPayload;
import com.raltetix.network.EyeSettingsPayload;
import com.raltetix.network.EyeSettingsUpdatePayload;
import com.raltetix.network.HitFeedbackPayload;
import com.raltetix.network.ServerConfigUpdatePayload;
import com.raltetix.network.ServerEyeSettings;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class RalteTixFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        RalteTix.init();
        // The config is loaded during initialization, so the join handler and sendCombatConfig
        // read an already loaded value when they first run.
        RalteTixServerConfig.load();
        RalteTixParticles.register();
        // Packs are registered only when a mod container with this id exists; each one is always
        // enabled and cannot be turned off by the player.
        FabricLoader.getInstance().getModContainer("vivid_move").ifPresent(container -> {
            for (String pack : new String[]{"vivid_move_default", "vivid_move_combat"}) {
                boolean registered = ResourceManagerHelper.registerBuiltinResourcePack(
                        Identifier.fromNamespaceAndPath("vivid_move", pack),
                        container,
                        Component.translatableWithFallback(
                                pack.equals("vivid_move_combat")
                                        ? "pack.vivid_move.combat.title"
                                        : "pack.vivid_move.default.title",
                                pack.equals("vivid_move_combat")
                                        ? "Vivid Move — Combat Data"
                                        : "Vivid Move — Animations & Visuals"
                        ),
                        ResourcePackActivationType.ALWAYS_ENABLED
                );
                // A failed registration is only logged, and the loop still goes on to the next
                // pack.
                if (!registered) RalteTix.LOGGER.error("Unable to register built-in pack {}", pack);
            }
        });
        // Registered on SERVER_DATA, so the listener runs whenever server data packs are loaded or
        // reloaded.
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(FabricWeaponAttackReloadListener.INSTANCE);

        // Each payload type must be registered with its codec, in the direction it travels, before
        // it can be received or sent: four go client to server, four go server to client.
        PayloadTypeRegistry.serverboundPlay().register(AttackIntentPayload.TYPE, AttackIntentPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ChargeStartPayload.TYPE, ChargeStartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EyeSettingsUpdatePayload.TYPE, EyeSettingsUpdatePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ServerConfigUpdatePayload.TYPE, ServerConfigUpdatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AttackAnimationPayload.TYPE, AttackAnimationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HitFeedbackPayload.TYPE, HitFeedbackPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CombatConfigPayload.TYPE, CombatConfigPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EyeSettingsPayload.TYPE, EyeSettingsPayload.CODEC);
        // A joining player first gets the combat config, then every stored eye setting except its
        // own. Stale entries from players who left are dropped by the disconnect hook.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            sendCombatConfig(handler.player);
            for (var settings : ServerEyeSettings.all()) {
                if (!settings.playerId().equals(handler.player.getUUID())) ServerPlayNetworking.send(handler.player, settings);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ServerEyeSettings.remove(handler.player.getUUID()));

        // The whole command tree requires gamemaster permission, so both "combat enable" and
        // "combat disable" are hidden from and refused to other sources.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(Commands.literal("raltetix")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.literal("combat")
                                .then(Commands.literal("enable")
                                        .executes(context -> setCombat(context.getSource(), true)))
                                .then(Commands.literal("disable")
                                        .executes(context -> setCombat(context.getSource(), false))))));

        // The work is queued onto the server thread with execute. A null definition from
        // beginCharge means nothing is broadcast.
        ServerPlayNetworking.registerGlobalReceiver(ChargeStartPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            AttackDefinition attack = CombatController.beginCharge(context.player(), payload.attackType());
            if (attack != null) broadcastAnimation(context.player(), new AttackAnimationPayload(
                    context.player().getId(),
                    attack.type(),
                    AttackAnimationPayload.START,
                    attack.chargeFreezeTick(),
                    attack.range(),
                    attack.arcDegrees(),
                    attack.maxTargets()));
        }));

        ServerPlayNetworking.registerGlobalReceiver(AttackIntentPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            AttackDefinition attack = CombatController.attack(
                    context.player(),
                    payload.heldTicks(),
                    payload.entityIds(),
                    payload.penetrationDepths(),
                    payload.attackStrength(),
                    payload.critical()
            );
            // With no definition there is no hit feedback and no RELEASE animation.
            if (attack == null) return;
            for (int targetId : payload.entityIds()) {
                // IDs the client reported but didLand does not confirm get no feedback at all.
                if (CombatController.didLand(context.player(), targetId)) {
                    Entity target = context.player().level().getEntity(targetId);
                    HitFeedbackPayload feedback = new HitFeedbackPayload(
                            context.player().getId(),
                            targetId,
                            attack.type(),
                            CombatController.impactWaveMode(context.player(), targetId));
                    // The attacker always gets its own feedback, whatever the distance or the
                    // target's type. A target that is not a LivingEntity gets no observer copies.
                    ServerPlayNetworking.send(context.player(), feedback);
                    // Observers only see the feedback for targets within 8 blocks of the attacker.
                    if (target instanceof LivingEntity living
                            && context.player().distanceToSqr(living) <= 64.0) {
                        for (ServerPlayer observer : PlayerLookup.tracking(living)) {
                            // The attacker is skipped here because it may itself be tracking the
                            // target and has already been sent this payload.
                            if (observer != context.player()) ServerPlayNetworking.send(observer, feedback);
                        }
                    }
                }
            }
            // RELEASE goes out after all hit feedback and carries the same timing and shape fields
            // as START.
            broadcastAnimation(context.player(), new AttackAnimationPayload(
                    context.player().getId(),
                    attack.type(),
                    AttackAnimationPayload.RELEASE,
                    attack.chargeFreezeTick(),
                    attack.range(),
                    attack.arcDegrees(),
                    attack.maxTargets()));
        }));
        ServerPlayNetworking.registerGlobalReceiver(EyeSettingsUpdatePayload.TYPE, (payload, context) -> context.server().execute(() -> {
            // update stores the new settings under the sender's UUID and returns the payload that
            // is then relayed to every other online player, never back to the sender.
            EyeSettingsPayload relayed = ServerEyeSettings.update(context.player().getUUID(), payload.settings());
            for (ServerPlayer observer : context.server().getPlayerList().getPlayers()) {
                if (observer != context.player()) ServerPlayNetworking.send(observer, relayed);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(ServerConfigUpdatePayload.TYPE, (payload, context) -> context.server().execute(() -> {
            // A sender without gamemaster permission changes nothing and just gets the current
            // config sent back.
            if (!context.player().createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                sendCombatConfig(context.player());
                return;
            }
            RalteTixServerConfig.setSpecialCombatEnabled(payload.combatEnabled());
            // Every player is resynced, because the enabled flag is shared by all of them.
            for (ServerPlayer player : context.server().getPlayerList().getPlayers()) sendCombatConfig(player);
        }));
    }

    /**
     * The acting player is sent its own animation first, then each player that PlayerLookup
     * reports as tracking it.
     */
    private static void broadcastAnimation(ServerPlayer player, AttackAnimationPayload animation) {
        ServerPlayNetworking.send(player, animation);
        for (ServerPlayer observer : PlayerLookup.tracking(player)) {
            ServerPlayNetworking.send(observer, animation);
        }
    }

    /**
     * Returns 1 as the command's success count. Passing true to sendSuccess also broadcasts the
     * message to other operators.
     */
    private static int setCombat(CommandSourceStack source, boolean enabled) {
        RalteTixServerConfig.setSpecialCombatEnabled(enabled);
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) sendCombatConfig(player);
        source.sendSuccess(() -> Component.literal("Vivid Move special combat " + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }

    /**
     * The payload is built for each player separately: the global enabled flag plus whether this
     * particular player holds gamemaster permission.
     */
    private static void sendCombatConfig(ServerPlayer player) {
        ServerPlayNetworking.send(player, new CombatConfigPayload(
                RalteTixServerConfig.specialCombatEnabled(),
                player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)));
    }
}
