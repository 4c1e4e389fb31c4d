package com.raltetix;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.config.RalteTixServerConfig;

import host.Host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/** Starts the stand-in game once per test run with a fresh game folder, and reads what it printed. */
public final class HostSupport {
    private HostSupport() {
    }

    public static synchronized Host host() {
        if (!started) {
            clearGameDir();
            started = true;
        }
        return Host.instance();
    }

    private static boolean started;

    private static void clearGameDir() {
        Path gameDir = Path.of(System.getProperty("host.gameDir", "run"));
        if (!Files.exists(gameDir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(gameDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static int mark() {
        return Host.printed().size();
    }

    public static List<String> since(int mark) {
        List<String> printed = Host.printed();
        return printed.subList(mark, printed.size());
    }

    /** What was sent to the named player since the mark. */
    public static List<String> sentTo(int mark, String name) {
        return since(mark).stream()
                .filter(line -> line.startsWith("to " + name + ": "))
                .map(line -> line.substring(("to " + name + ": ").length()))
                .toList();
    }

    /** Every player leaves, every mob is taken away, the buttons are up and special combat is on again. */
    public static void reset() {
        for (ServerPlayer player : host().server().getPlayerList().getPlayers()) {
            host().leave(player);
        }
        var level = host().server().overworld();
        level.getEntities(null, new AABB(-1.0E4, -1.0E4, -1.0E4, 1.0E4, 1.0E4, 1.0E4), entity -> entity instanceof Mob)
                .forEach(level::removeEntity);
        RalteTixServerConfig.setSpecialCombatEnabled(true);
        host().handle("move stand");
        host().handle("release");
        host().handle("unuse");
        host().tick(1);
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
    }

    /** Turns the config screen's switch whose label ends with the name on or off, and saves. */
    public static void setOption(String name, boolean on) {
        host().handle("config");
        int mark = mark();
        host().handle("screen");
        String entry = since(mark).stream().filter(line -> line.contains("." + name + ": ")).findFirst().orElseThrow();
        if (entry.endsWith(String.valueOf(!on))) {
            host().handle("click " + entry.trim().split("\\.")[0]);
        }
        String save = since(mark).stream().filter(line -> line.endsWith("[Save]")).findFirst().orElseThrow();
        host().handle("click " + save.trim().split("\\.")[0]);
    }

    /** What the local player's animation layer of the id plays, as the host's `layers` prints it. */
    public static String layer(String id) {
        return host.AnimationHost.describe(net.minecraft.client.Minecraft.getInstance().player).stream()
                .filter(line -> line.startsWith(id + " ")).findFirst().orElseThrow();
    }

    /** Draws the client entity as a frame does: the dispatcher extracts its render state and submits it. */
    public static SubmitNodeStorage render(Entity entity) {
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        SubmitNodeStorage collector = new SubmitNodeStorage();
        dispatcher.submit(dispatcher.extractEntity(entity, 1.0F), new CameraRenderState(), 0.0, 0.0, 0.0, new PoseStack(), collector);
        return collector;
    }

    /** The local player joins, and the eye editor that opens by itself on a first join is closed. */
    public static ServerPlayer joinLocal(String name, boolean op) {
        ServerPlayer player = host().join(name, op);
        host().tick(2);
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
        return player;
    }

    public static ServerPlayer player(String name) {
        return host().server().getPlayerList().getPlayerByName(name);
    }

    public static Mob mobInFrontOf(ServerPlayer player, double distance) {
        Mob mob = new Mob(EntityType.ZOMBIE, player.level());
        mob.setPos(player.getX(), player.getY(), player.getZ() + distance);
        player.level().addFreshEntity(mob);
        return mob;
    }
}
