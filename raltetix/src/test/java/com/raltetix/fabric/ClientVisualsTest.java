/*
 * Tests client-side visuals on a local player joined through HostSupport, inspecting what the
 * renderers submit rather than pixels on screen. The tests cover mining feedback on a block, the
 * drawn eyes and their blink, and the head pose kept by PlayerPosePipeline. They also cover the
 * grow-in of placed boats and minecarts, free look, and the hooks on item pickup, the fishing line
 * anchor, elytra field of view and long teleports. Most checks either extract a render state,
 * submit it into a fresh SubmitNodeStorage and count or compare the geometry, or count
 * ImpactWaveParticle instances before and after an event. HostSupport.reset runs after each test.
 */
package com.raltetix.fabric;

import static com.raltetix.HostSupport.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.HostSupport;

import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ItemPickupParticle;
import net.minecraft.client.particle.ItemPickupParticleGroup;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.client.renderer.entity.FishingHookRenderer;
import net.minecraft.client.renderer.entity.MinecartRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.SkinTextureDownloader;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientVisualsTest {
    /**
     * The one client instance used by all tests; player holds the server-side player joined before
     * each test.
     */
    private final Minecraft client = Minecraft.getInstance();
    private ServerPlayer player;

    @BeforeEach
    void join() {
        // Joins the player through joinLocal; local() then reads the client's own player.
        this.player = HostSupport.joinLocal("Watcher", false);
    }

    @AfterEach
    void reset() {
        HostSupport.reset();
    }

    private LocalPlayer local() {
        return this.client.player;
    }

    @Test
    void miningWobblesAndCracksTheBlockUntilItBreaksAndNotWhenOff() {
        // With the option off, three ticks of attacking after look 90 must leave no feedback
        // target.
        HostSupport.setOption("visual.mining", false);
        host().handle("look 90");
        host().handle("attack");
        host().tick(3);
        host().handle("release");
        assertNull(MiningBlockFeedbackClient.target());
        HostSupport.setOption("visual.mining", true);

        // Turned back on, three ticks of mining with a pickaxe make the block below the feet the
        // target and put the mine clip on the action overlay.
        host().handle("hold minecraft:iron_pickaxe");
        host().handle("attack");
        host().tick(3);
        BlockPos below = local().blockPosition().below();
        assertEquals(below, MiningBlockFeedbackClient.target());
        assertTrue(HostSupport.layer("vivid_move:action_overlay").contains(": vivid_move:mine "));
        // Two more ticks must raise the crack stage, so the cracks follow mining progress.
        int stage = crackStage();
        host().tick(2);
        assertTrue(crackStage() > stage, stage + " then " + crackStage());
        // Extracts the destroy animation for this frame, then submits it the way the level
        // renderer does, so its vertices can be counted.
        SubmitNodeStorage collector = new SubmitNodeStorage();
        LevelRenderState frame = new LevelRenderState();
        this.client.levelExtractor.extractBlockDestroyAnimation(this.client.gameRenderer.mainCamera(), frame);
        this.client.levelRenderer.submitBlockDestroyAnimation(new PoseStack(), collector, frame);
        // The moved block and its cracks: a cube of four-vertex faces each.
        assertEquals(48, collector.geometry().stream().mapToInt(geometry -> geometry.vertices().size()).sum());

        // The iron pickaxe breaks stone in eight ticks; the block collapses, then the feedback ends.
        host().tick(4);
        assertTrue(this.player.level().getBlockState(below).isAir());
        assertTrue(this.client.level.getBlockState(below).isAir());
        // After release the feedback takes some ticks to end; ten are enough for the target to
        // clear.
        host().handle("release");
        host().tick(10);
        assertNull(MiningBlockFeedbackClient.target());
        // Puts the stone back so the shared world is unchanged for other tests.
        this.player.level().setBlock(below, Blocks.STONE.defaultBlockState());
    }

    /** The crack stage of the mined block in this frame's mining feedback. */
    private int crackStage() {
        LevelRenderState frame = new LevelRenderState();
        this.client.levelExtractor.extractBlockDestroyAnimation(this.client.gameRenderer.mainCamera(), frame);
        // The cast relies on the level render state carrying the mining feedback; getFirst throws
        // if no block is being mined.
        return ((MiningFeedbackRenderState) frame).ralteTix$miningBlocks().getFirst().crackStage();
    }

    @Test
    void eyeLayerDrawsEyesInSkinColoursAndBlinks() {
        // Fills the 8×8 square at (8, 8) of a 64×64 skin, the face in the standard skin layout,
        // with one colour that the eyes must reuse.
        HostSupport.setOption("eyes.enabled", true);
        NativeImage skin = new NativeImage(64, 64, false);
        for (int x = 8; x < 16; x++) {
            for (int y = 8; y < 16; y++) {
                skin.setPixel(x, y, 0xFF3366CC);
            }
        }
        // Registers the image as the local player's skin texture so the eye layer samples it.
        new SkinTextureDownloader().registerTextureInManager(local().getSkin().body(), skin);
        boolean blinked = false;
        List<Integer> colors = List.of();
        // Renders once per tick, for up to 200 ticks, until a frame submits two eye-order
        // geometries, which the test counts as a blink. colors keeps the first eye's colours from
        // the last frame.
        for (int tick = 0; tick < 200 && !blinked; tick++) {
            host().tick(1);
            SubmitNodeStorage collector = render(new AvatarRenderState());
            var eyes = collector.geometry().stream().filter(geometry -> geometry.order() == PlayerEyeRenderLayer.EYE_ORDER).toList();
            assertFalse(eyes.isEmpty());
            colors = eyes.getFirst().colors();
            blinked = eyes.size() == 2;
        }
        assertTrue(blinked);
        assertTrue(colors.contains(0xFF3366CC), colors.toString());
    }

    @Test
    void headAndFinalPoseComeFromTheAnimations() {
        // A pitch of −30 must reach the model's head rotation after two ticks.
        this.player.setXRot(-30.0F);
        host().tick(2);
        AvatarRenderState state = new AvatarRenderState();
        render(state);
        var model = this.client.getEntityRenderDispatcher().getPlayerRenderer().getModel();
        float headPitch = model.head.xRot;
        assertNotEquals(0.0F, headPitch);
        // Zeroing the head and then restoring it shows that restoreFinalPose puts back the last
        // pose computed for this state and reports true.
        model.head.xRot = 0.0F;
        assertTrue(PlayerPosePipeline.restoreFinalPose(state, model));
        assertEquals(headPitch, model.head.xRot);
    }

    private SubmitNodeStorage render(AvatarRenderState state) {
        AvatarRenderer renderer = this.client.getEntityRenderDispatcher().getPlayerRenderer();
        // Extracts at partial tick 1.0, then submits into a fresh collector that the caller
        // inspects.
        renderer.extractRenderState(local(), state, 1.0F);
        SubmitNodeStorage collector = new SubmitNodeStorage();
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
        return collector;
    }

    @Test
    void placedBoatAndMinecartGrowInFromTheirRenderStates() {
        // Empty anonymous subclasses, since both classes are abstract; they are placed two blocks
        // from the player but never added to the level.
        AbstractBoat boat = new AbstractBoat(EntityType.OAK_BOAT, this.client.level) { };
        AbstractMinecart minecart = new AbstractMinecart(EntityType.MINECART, this.client.level) { };
        boat.setPos(local().getX(), 64.0, local().getZ() + 2.0);
        minecart.setPos(local().getX() + 2.0, 64.0, local().getZ());
        BoatRenderer boats = (BoatRenderer) this.client.getEntityRenderDispatcher().getRenderer(boat);
        MinecartRenderer minecarts = (MinecartRenderer) this.client.getEntityRenderDispatcher().getRenderer(minecart);
        // Right after placement the submitted pose must differ from the identity matrix.
        HostSupport.render(boat);
        HostSupport.render(minecart);
        assertNotEquals(new Matrix4f(), boats.lastPose());
        assertNotEquals(new Matrix4f(), minecarts.lastPose());
        // Twelve ticks finish the grow-in, after which each pose is the identity matrix.
        for (int tick = 0; tick < 12; tick++) {
            boat.tick();
            minecart.tick();
        }
        HostSupport.render(boat);
        HostSupport.render(minecart);
        assertEquals(new Matrix4f(), boats.lastPose());
        assertEquals(new Matrix4f(), minecarts.lastPose());
    }

    @Test
    void freeLookTurnsTheCameraNotThePlayer() {
        // Finds the free-look key among the registered mappings; orElseThrow fails if it is
        // absent.
        KeyMapping freeLook = KeyMappingHelper.registered().stream()
                .filter(key -> key.getName().equals("key.vivid_move.free_look")).findFirst().orElseThrow();
        float yaw = local().getYRot();
        freeLook.setDown(true);
        // Entity.turn scales input by 0.15, so 100 becomes 15 degrees. While free look is held,
        // the camera takes those degrees and the player's yaw stays put.
        local().turn(100.0, 0.0);
        assertEquals(yaw, local().getYRot());
        var camera = this.client.gameRenderer.mainCamera();
        camera.setup(local(), 1.0F);
        assertEquals(yaw + 15.0F, camera.getYRot(), 1.0E-4F);
        freeLook.setDown(false);
        // Once the key is released, one tick is enough for the camera to follow the player's yaw
        // again.
        host().tick(1);
        camera.setup(local(), 1.0F);
        assertEquals(local().getYRot(), camera.getYRot());
    }

    @Test
    void pickupFishingElytraAndTeleportHooks() {
        EntityRenderState item = new EntityRenderState();
        // An item state one block from the player along z.
        item.x = local().getX();
        item.y = local().getY();
        item.z = local().getZ() + 1.0;
        long waves = impactWaves();
        // Creating a pickup particle must spawn two impact waves.
        ItemPickupParticle pickup = new ItemPickupParticle(this.client.level, item, local(), local().position());
        assertEquals(waves + 2, impactWaves());
        // After the render instance is built at partial tick 0.5, modernScale on the item state
        // must equal scale(0, 0.5).
        ItemPickupParticleGroup.ParticleInstance.fromParticle(pickup, this.client.gameRenderer.mainCamera(), 0.5F);
        assertEquals(ItemPickupAnimationClient.scale(0, 0.5F), ItemPickupAnimationClient.modernScale(item));

        HostSupport.setOption("fishing_line", true);
        PoseStack rod = new PoseStack();
        rod.translate(0.3F, -0.2F, 0.0F);
        // Captures the anchor from a translated rod pose; the hook renderer's hand position must
        // then be that anchor.
        FishingLineAnchorClient.capture(local(), rod);
        assertEquals(FishingLineAnchorClient.anchor(local()), new FishingHookRenderer().getPlayerHandPos(local(), 1.0F, 1.0F));

        var camera = this.client.gameRenderer.mainCamera();
        // Base field of view is 70. Ten ticks of gliding at 1.6 blocks per tick along z, at y 100,
        // must widen it past 80. The velocity is set again before each tick so it cannot decay.
        assertEquals(70.0, this.client.gameRenderer.getFov(camera, 1.0F, true));
        this.player.setFallFlying(true);
        this.player.setPos(this.player.getX(), 100.0, this.player.getZ());
        for (int tick = 0; tick < 10; tick++) {
            this.player.setDeltaMovement(new Vec3(0.0, 0.0, 1.6));
            host().tick(1);
        }
        assertTrue(this.client.gameRenderer.getFov(camera, 1.0F, true) > 80.0);

        waves = impactWaves();
        // A teleport 60 blocks away must spawn two impact waves.
        Vec3 far = local().position().add(0.0, 0.0, 60.0);
        this.client.getConnection().handleMovePlayer(new ClientboundPlayerPositionPacket(far, 0.0F, 0.0F));
        assertEquals(waves + 2, impactWaves());
    }

    private long impactWaves() {
        // Counts live impact wave particles; callers compare counts taken before and after an
        // event.
        return this.client.particleEngine.particles().stream().filter(ImpactWaveParticle.class::isInstance).count();
    }
}
