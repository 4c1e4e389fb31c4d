/*
 * Drives a hosted local player through item use with the use button, and checks for each item the
 * clip that the action overlay layer reports, the entities or blocks the use produced, and what is
 * left in hand on the server and client copies. Before each test a player named "User" joins and
 * the host ticks once; after each test the host is reset. The use and letGo helpers set a mark in
 * the host's log before sending the button command, so a test sees only the lines printed while
 * the button went down or came up. Clip checks match the layer description against ":
 * vivid_move:<clip> ", with spaces on both sides.
 */
package com.raltetix.fabric;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.layer;
import static com.raltetix.HostSupport.mark;
import static com.raltetix.HostSupport.since;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.HostSupport;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Items used through the use button, as a player does: the clips, poses and what the use did. */
class ItemUseTest {
    /**
     * The client singleton. local() reads its player, which is the client-side counterpart of the
     * server player joined in join().
     */
    private final Minecraft client = Minecraft.getInstance();
    /**
     * The server-side player returned by joinLocal. Tests read it to compare server state (hand,
     * head slot, fishing hook, placed blocks) with the client copy.
     */
    private ServerPlayer player;

    @BeforeEach
    void join() {
        this.player = HostSupport.joinLocal("User", false);
        // One host tick runs after the join, before any test sends input.
        host().tick(1);
    }

    @AfterEach
    void reset() {
        HostSupport.reset();
    }

    private LocalPlayer local() {
        return this.client.player;
    }

    /** The use button goes down with the item in hand and is held for the ticks; what was printed. */
    private List<String> use(String item, int ticks) {
        // A null item leaves whatever is already in hand. The crossbow and fishing tests use this
        // for a second press with the same item.
        if (item != null) {
            host().handle("hold " + item);
        }
        // The log position is taken after the hold command, so since(mark) returns only what the
        // press and the following ticks printed.
        int mark = mark();
        host().handle("use");
        // No unuse is sent here, so the button stays down for all the ticks. Only letGo releases
        // it.
        host().tick(ticks);
        return since(mark);
    }

    private List<String> letGo(int ticks) {
        // Same mark-and-collect pattern as use, so the returned lines cover only the release and
        // the ticks after it.
        int mark = mark();
        host().handle("unuse");
        host().tick(ticks);
        return since(mark);
    }

    private static String action() {
        return layer("vivid_move:action_overlay");
    }

    @Test
    void bowDrawsThenShootsWithTheReleaseClip() {
        // Ten ticks of holding. The bow clip must be playing while the button is still down,
        // before any release.
        use("minecraft:bow", 10);
        assertTrue(action().contains(": vivid_move:bow "), action());
        // The arrow entity line must show up within the two ticks after release, and the clip then
        // switches to the release clip.
        assertTrue(letGo(2).stream().anyMatch(line -> line.startsWith("minecraft:arrow id ")));
        assertTrue(action().contains(": vivid_move:bow_relase "), action());
    }

    @Test
    void crossbowDrawnToFullIsChargedHeldAndFiredByTheNextUse() {
        // Held for 30 ticks, which is enough for the charge checked by isCharged below after the
        // release.
        use("minecraft:crossbow", 30);
        assertTrue(action().contains(": vivid_move:cross_bow "), action());
        letGo(2);
        assertTrue(CrossbowItem.isCharged(local().getMainHandItem()));
        assertTrue(layer("vivid_move:crossbow_hold_overlay").contains(": vivid_move:crossbow_hold "));

        // Passing null keeps the charged crossbow in hand, so this second press fires it. The
        // charge is then gone and the shoot clip plays.
        assertTrue(use(null, 2).stream().anyMatch(line -> line.startsWith("minecraft:arrow id ")));
        assertFalse(CrossbowItem.isCharged(local().getMainHandItem()));
        assertTrue(action().contains(": vivid_move:crossbow_shoot "), action());
    }

    @Test
    void shieldPlaysItsClipInsteadOfTheVanillaBlockingArm() {
        use("minecraft:shield", 3);
        assertTrue(action().contains(": vivid_move:shield "), action());
        // The real player renderer extracts the render state, with partial tick 1.0, so the arm
        // pose comes from the local player as it is now.
        AvatarRenderer renderer = this.client.getEntityRenderDispatcher().getPlayerRenderer();
        AvatarRenderState state = new AvatarRenderState();
        renderer.extractRenderState(local(), state, 1.0F);
        // The extracted state still carries the vanilla BLOCK pose, so the difference must appear
        // at submit time.
        assertEquals(HumanoidModel.ArmPose.BLOCK, state.rightArmPose);
        // The arm is zeroed first, so any yRot read after submit was written during submit.
        renderer.getModel().rightArm.yRot = 0.0F;
        renderer.submit(state, new PoseStack(), new SubmitNodeStorage(), new CameraRenderState());
        // The vanilla blocking turn is -30 degrees converted to radians (about -0.5236). The arm
        // must end anywhere but there.
        assertNotEquals(-30.0F * ((float) Math.PI / 180.0F), renderer.getModel().rightArm.yRot);
    }

    @Test
    void tridentIsHeldBackThenThrown() {
        use("minecraft:trident", 12);
        assertTrue(action().contains(": vivid_move:trident_hold "), action());
        assertTrue(letGo(2).stream().anyMatch(line -> line.startsWith("minecraft:trident id ")));
        // The trident has left the server player's hand, leaving the main hand empty.
        assertTrue(this.player.getMainHandItem().isEmpty());
        assertTrue(action().contains(": vivid_move:trident_throw "), action());
    }

    @Test
    void spyglassClosesOneEyeAndBreadPlaysTheEatClip() {
        // The eye animation is sampled below, so the eyes option is switched on first.
        HostSupport.setOption("eyes.enabled", true);
        use("minecraft:spyglass", 5);
        assertTrue(action().contains(": vivid_move:scope "), action());
        boolean squinting = false;
        // Polls at most ten ticks and stops at the first tick where a squint is seen, so a single
        // blink frame cannot count as the squint.
        for (int tick = 0; tick < 10 && !squinting; tick++) {
            host().tick(1);
            var eyes = PlayerEyeAnimation.sample(local());
            // One lid shut and the other not; both shut is a blink.
            squinting = Math.max(eyes.leftLid(), eyes.rightLid()) == 1.0F && Math.min(eyes.leftLid(), eyes.rightLid()) < 1.0F;
        }
        assertTrue(squinting);
        // The spyglass is released before the bread is taken, so the eat clip starts from a
        // released button.
        letGo(1);

        use("minecraft:bread", 3);
        assertTrue(action().contains(": vivid_move:eat "), action());
    }

    @Test
    void fishingRodCastsStaysOutAndReelsIn() {
        assertTrue(use("minecraft:fishing_rod", 2).stream().anyMatch(line -> line.startsWith("minecraft:fishing_bobber id ")));
        assertTrue(action().contains(": vivid_move:fishingrod_use "), action());
        letGo(12);
        assertTrue(local().fishing != null);
        assertTrue(action().contains(": vivid_move:fishingrod_stay "), action());
        use(null, 2);
        assertTrue(this.player.fishing == null && local().fishing == null);
        assertTrue(action().contains(": vivid_move:fishingrod_pull "), action());
    }

    @Test
    void placingATorchGesturesAndAWaterBucketSplashes() {
        // A one-element array lets the provider lambda below increment a counter, because a
        // captured local must be effectively final.
        int[] splashes = {0};
        // Replaces the SPLASH provider with one that only counts calls and creates no particle.
        // This lets the torch and the water bucket be told apart by the count.
        this.client.particleEngine.register(ParticleTypes.SPLASH, (options, level, x, y, z, xd, yd, zd, random) -> {
            splashes[0]++;
            return null;
        });
        // At a pitch of 90 the torch is expected in the player's own block position, as the next
        // assertions check.
        host().handle("look 90");
        use("minecraft:torch", 1);
        letGo(1);
        assertEquals(Blocks.TORCH.defaultBlockState(), this.player.level().getBlockState(this.player.blockPosition()));
        assertTrue(action().contains(": vivid_move:place "), action());
        // Placing a torch must produce no splash, so any splash counted later comes from the
        // bucket.
        assertEquals(0, splashes[0]);

        host().handle("look 60");
        host().tick(1);
        // The cast assumes the crosshair rests on a block after looking at 60 and ticking once.
        BlockHitResult hit = (BlockHitResult) this.client.hitResult;
        // Water is expected in the block next to the hit block, on the face that was hit.
        BlockPos water = hit.getBlockPos().relative(hit.getDirection());
        use("minecraft:water_bucket", 1);
        assertEquals(Blocks.WATER.defaultBlockState(), this.player.level().getBlockState(water));
        assertTrue(splashes[0] > 0);
        // Emptying the bucket leaves a plain bucket in the server player's hand.
        assertTrue(this.player.getMainHandItem().is(Items.BUCKET));
        // The water and the torch placed by this test are removed from the level.
        this.player.level().setBlock(water, Blocks.AIR.defaultBlockState());
        this.player.level().setBlock(this.player.blockPosition(), Blocks.AIR.defaultBlockState());
    }

    @Test
    void helmetIsWornOnTheServerAndItsClientCopy() {
        // Using the helmet equips it: the server hand is emptied, and the head slot holds it on
        // both the server player and the client copy.
        use("minecraft:iron_helmet", 2);
        assertTrue(this.player.getMainHandItem().isEmpty());
        assertTrue(this.player.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        assertTrue(local().getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        assertTrue(action().contains(": vivid_move:wear "), action());
    }
}
