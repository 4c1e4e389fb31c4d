/*
 * Checks render hooks placed on vanilla renderers and models. These cover: a held item following
 * an animated item bone, a newly placed boat scaling into place, armour popping on equip, a hit
 * reaction moving a model, pickup particles with their impact waves, a mined block left out of
 * block rendering, a head pose override, a Punchy first-person hand, a new arrow skipped on its
 * first frame, and a weapon drawn with a bloodied texture. Each test joins a local player named
 * "Renderer". Most tests assert on lastPose() of a renderer, layer or dispatcher, or on counted
 * vertices. After each test the host is reset and then reloaded, because one test reloads
 * animations through a wrapped resource manager.
 */
package com.raltetix.fabric;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.mobInFrontOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.raltetix.HostSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import host.AnimationHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.particle.ItemPickupParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OlderRenderHooksTest {
    /**
     * The client singleton; local() reads its player.
     */
    private final Minecraft client = Minecraft.getInstance();
    private ServerPlayer player;

    /**
     * A JUnit temporary directory, made fresh for each test, that holds the clip file written by
     * the held-item test.
     */
    @TempDir
    Path folder;

    @BeforeEach
    void join() {
        // Unlike the other test classes, no tick follows the join here; each test ticks as far as
        // it needs.
        this.player = HostSupport.joinLocal("Renderer", false);
    }

    @AfterEach
    void reset() {
        HostSupport.reset();
        // The reload follows the reset, so animations replaced during a test are loaded again from
        // the real packs.
        host().reload();
    }

    private LocalPlayer local() {
        return this.client.player;
    }

    @Test
    void heldItemFollowsTheItemBoneAndDropPlaysItsGesture() throws IOException {
        // The punch clip turns the item bone a quarter turn.
        Path punch = this.folder.resolve("punch.json");
        // The clip has a length of 10 and a single keyframe at tick 0 on the item bone.
        Files.writeString(punch, "{\"length\": 10, \"bones\": {\"item\": {\"rotation\": [{\"tick\": 0, \"value\": [0, 90, 0]}]}}}");
        ResourceManager packs = this.client.getResourceManager();
        // The wrapped manager passes every listing to the real packs and swaps in only the punch
        // resource. Map.replace changes an existing key only, so the swap happens only when the
        // packs already list that clip.
        AnimationHost.reload(new ResourceManager() {
            @Override
            public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
                // The listing is copied into a HashMap so replace runs on a map that can be
                // changed, whatever map the packs return.
                Map<Identifier, Resource> found = new HashMap<>(packs.listResources(path, filter));
                found.replace(Identifier.fromNamespaceAndPath("vivid_move", "player_animations/punch.json"), new Resource("test", punch));
                return found;
            }
        });
        // The fishing_line option is enabled before the fishing line anchor is read.
        HostSupport.setOption("fishing_line", true);
        // The rod is set on the server player, and one tick passes before the client copy's main
        // hand is rendered.
        this.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FISHING_ROD));
        host().tick(1);
        // A fresh ItemInHandLayer over the real player renderer, so only its renderArmWithItem
        // call decides the anchor.
        var layer = new ItemInHandLayer<>(this.client.getEntityRenderDispatcher().getPlayerRenderer(),
                new ItemInHandRenderer(new ItemModelResolver()));
        Vec3Check still = anchorAfterRender(layer);
        // Attack, one tick, then release starts the punch clip, whose item bone rotation should
        // move the anchor.
        host().handle("attack");
        host().tick(1);
        host().handle("release");
        Vec3Check swinging = anchorAfterRender(layer);
        // The anchor after the swing must differ from the one at rest, compared at a thousandth of
        // a block.
        assertNotEquals(still, swinging);

        // The drop key must start the drop clip within two ticks.
        host().handle("key key.drop");
        host().tick(2);
        assertTrue(AnimationHost.describe(local()).stream().anyMatch(line -> line.contains(": vivid_move:drop ")),
                AnimationHost.describe(local()).toString());
    }

    /**
     * Holds anchor coordinates times 1000, rounded to longs, so record equality is exact at that
     * precision. For example, x = 0.12349 is stored as 123.
     */
    private record Vec3Check(long x, long y, long z) {
    }

    /**
     * The arm is rendered first and the anchor read afterwards, so the anchor reflects that render
     * pass.
     */
    private Vec3Check anchorAfterRender(ItemInHandLayer<?, ?> layer) {
        layer.renderArmWithItem(local(), local().getMainHandItem(), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT,
                new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0);
        var anchor = FishingLineAnchorClient.anchor(local());
        return new Vec3Check(Math.round(anchor.x * 1000), Math.round(anchor.y * 1000), Math.round(anchor.z * 1000));
    }

    @Test
    void placedBoatGrowsIntoPlace() {
        // An empty anonymous subclass makes the abstract boat class instantiable for the test.
        AbstractBoat boat = new AbstractBoat(EntityType.OAK_BOAT, this.client.level) { };
        boat.setPos(local().getX(), 64.0, local().getZ() + 2.0);
        BoatRenderer renderer = new BoatRenderer();
        // The first render right after creation must leave a pose that is not the identity matrix.
        renderer.render(boat, 0.0F, 0.0F, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0);
        assertNotEquals(new Matrix4f(), renderer.lastPose());
        // After twelve boat ticks the pose must be back to the identity matrix, meaning the growth
        // has finished.
        for (int tick = 0; tick < 12; tick++) {
            boat.tick();
        }
        renderer.render(boat, 0.0F, 0.0F, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0);
        assertEquals(new Matrix4f(), renderer.lastPose());
    }

    @Test
    void armourEquipPopsAndHitReactionMovesTheModel() {
        // Two ticks pass before the helmet is set and two after, then the armour layer renders at
        // partial tick 0.5.
        host().tick(2);
        this.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        host().tick(2);
        var armour = new HumanoidArmorLayer<>(this.client.getEntityRenderDispatcher().getPlayerRenderer());
        armour.render(new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0, local(), 0, 0, 0.5F, 0, 0, 0);
        // The x scale of the layer's last pose must differ from 1 by more than 1e-4, showing the
        // pop.
        assertNotEquals(1.0F, armour.lastPose().getScale(new Vector3f()).x(), 1.0E-4F);

        Mob mob = mobInFrontOf(this.player, 2.0);
        host().tick(1);
        // The hit feedback below refers to the mob by id, and the client copy is the entity the
        // model is posed from.
        Entity clientMob = host().clientCopy(mob);
        // A thrust hit feedback payload is handed straight to the client receiver, without any
        // server attack.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.receive(
                new com.raltetix.network.HitFeedbackPayload(this.player.getId(), mob.getId(), com.raltetix.combat.AttackType.THRUST, 0));
        host().tick(1);
        // A new model built from the player root starts from rest, so any body offset comes from
        // setupAnim on the hit mob.
        HumanoidModel<?> model = new HumanoidModel<>(PlayerModel.createRoot());
        model.setupAnim((net.minecraft.world.entity.LivingEntity) clientMob, 0, 0, 0, 0, 0);
        // Any one of body pitch, z or y moved counts as a reaction. The message prints the stored
        // pose.
        assertTrue(model.body.xRot != 0.0F || model.body.z != 0.0F || model.body.y != 0.0F, "body " + model.body.storePose());
    }

    @Test
    void pickedUpItemShrinksOnItsWayToThePlayer() throws ReflectiveOperationException {
        // An empty anonymous Entity of the item type stands 1.5 blocks in front of the player.
        Entity item = new Entity(EntityType.ITEM, this.client.level) { };
        item.setPos(local().getX(), local().getY(), local().getZ() + 1.5);
        // Impact waves already in the engine are counted first, so only the ones made by this
        // pickup are compared.
        long waves = this.client.particleEngine.particles().stream().filter(ImpactWaveParticle.class::isInstance).count();
        // Constructing the pickup particle must add exactly two impact waves.
        ItemPickupParticle pickup = new ItemPickupParticle(this.client.getEntityRenderDispatcher(), new RenderBuffers(), this.client.level, item, local());
        assertEquals(waves + 2, this.client.particleEngine.particles().stream().filter(ImpactWaveParticle.class::isInstance).count());
        // The plane's 0.68 weight reaches the wave's opacity although its size 0.34 is off the tenths.
        java.lang.reflect.Field alpha = net.minecraft.client.particle.Particle.class.getDeclaredField("alpha");
        alpha.setAccessible(true);
        // skip(waves) assumes the new waves come after the old ones in the particle list.
        for (Object wave : this.client.particleEngine.particles().stream().filter(ImpactWaveParticle.class::isInstance).skip(waves).toList()) {
            // Expected opacity is min(1, strength) times 0.68. For example, strength 0.5 gives
            // 0.34, and strength 1.5 is capped to give 0.68.
            assertEquals(Math.min(1.0F, RalteTixClientConfig.impactWaveStrength()) * 0.68F, alpha.getFloat(wave), 1.0E-3F);
        }
        // One tick and a render at partial tick 0.5. The dispatcher's last x scale must equal
        // ItemPickupAnimationClient.scale(1, 0.5).
        pickup.tick();
        pickup.render(null, this.client.gameRenderer.mainCamera(), 0.5F);
        assertEquals(ItemPickupAnimationClient.scale(1, 0.5F),
                this.client.getEntityRenderDispatcher().lastPose().getScale(new Vector3f()).x(), 1.0E-4F);
    }

    @Test
    void minedBlockIsLeftOutOfTheBlockRenderers() {
        // Pitch 90 points the player straight down, so the attack mines the block below.
        this.player.setXRot(90.0F);
        host().tick(1);
        host().handle("attack");
        // Three ticks of holding the attack, after which MiningBlockFeedbackClient reports the
        // block being mined.
        host().tick(3);
        var target = MiningBlockFeedbackClient.target();
        var state = this.client.level.getBlockState(target);
        int[] vertices = {0};
        // Every addVertex call adds to the shared counter in vertices[0].
        VertexConsumer counter = new CountingConsumer(vertices);
        // The mined block itself must draw no vertices through renderBatched.
        this.client.getBlockRenderer().renderBatched(state, target, this.client.level, new PoseStack(), counter, true, RandomSource.create());
        assertEquals(0, vertices[0]);
        // The same block state at the east neighbour draws 24 vertices, so only the mined position
        // is suppressed.
        this.client.getBlockRenderer().renderBatched(state, target.relative(Direction.EAST), this.client.level, new PoseStack(), counter, true, RandomSource.create());
        assertEquals(24, vertices[0]);
        // The lower tesselateBlock path is given the model quads of the state, grouped by face, at
        // the mined position. The counter must stay at 24, so this path skips the block too.
        new net.minecraft.client.renderer.block.ModelBlockRenderer(true, true, new net.minecraft.client.color.block.BlockColors())
                .tesselateBlock(this.client.level, (ignored, face, random) -> this.client.getModelManager().getBlockStateModelSet().get(state)
                        .quads().stream().filter(quad -> quad.direction() == face).toList(), state, target, new PoseStack(), counter, true,
                        RandomSource.create(), 0L, 0);
        assertEquals(24, vertices[0]);
        // The attack is released and ten ticks pass, so the mining does not carry on into the
        // reset.
        host().handle("release");
        host().tick(10);
    }

    @Test
    void headOverridePunchyHandProjectileDelayAndBloodiedItems() throws IOException {
        // Head: a registered head part is turned to the animation's view-facing rotation.
        ModelPart head = new ModelPart(Map.of());
        PoseStack vanilla = new PoseStack();
        head.translateAndRotate(vanilla);
        LegacyHeadRenderOverride.begin();
        // Pitch -40 gives the view a rotation that differs from rest.
        this.player.setXRot(-40.0F);
        host().tick(3);
        var renderer = this.client.getEntityRenderDispatcher().getPlayerRenderer();
        var avatar = renderer.createRenderState();
        renderer.extractRenderState(local(), avatar, 1.0F);
        // A full extract and submit of the player runs before the head part is registered.
        renderer.submit(avatar, new PoseStack(), new net.minecraft.client.renderer.SubmitNodeStorage(),
                new net.minecraft.client.renderer.state.level.CameraRenderState());
        // Once registered, the same head part must translate and rotate to a different matrix than
        // the vanilla pose.
        LegacyHeadRenderOverride.register(local(), head, new ModelPart(Map.of()), 1.0F);
        PoseStack overridden = new PoseStack();
        head.translateAndRotate(overridden);
        assertNotEquals(vanilla.last().pose(), overridden.last().pose());
        // Called again after the check, the same call used before the render.
        LegacyHeadRenderOverride.begin();

        // Punchy: while it draws the first-person arm, the hand pose drops the library's animation.
        PlayerModel model = new PlayerModel(PlayerModel.createRoot());
        // An animation that is always active, with an empty tick and an empty bone transform, is
        // attached to the model.
        model.playerAnimLib$setAnimation(new com.zigythebird.playeranimcore.animation.layered.IAnimation() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void tick() {
            }

            @Override
            public void get3DTransform(com.zigythebird.playeranimcore.bones.PlayerAnimBone bone) {
            }
        });
        // translateToHand runs between the begin and end calls, and the attached animation must be
        // dropped afterwards.
        PunchyRenderCompat.beginFirstPersonRender();
        model.translateToHand(HumanoidArm.RIGHT, new PoseStack());
        PunchyRenderCompat.endFirstPersonRender();
        assertNull(model.animation());

        // Projectiles: a new arrow is left out of its first frame only.
        AbstractArrow arrow = new AbstractArrow(EntityType.ARROW, this.client.level) { };
        arrow.setPos(local().getX(), 65.0, local().getZ() + 3.0);
        var dispatcher = this.client.getEntityRenderDispatcher();
        // At tickCount 0 the dispatcher refuses to render the arrow. After a single increment it
        // renders it.
        assertFalse(dispatcher.shouldRender(arrow, new Frustum(), 0, 0, 0));
        arrow.tickCount++;
        assertTrue(dispatcher.shouldRender(arrow, new Frustum(), 0, 0, 0));

        // Blood: a weapon stained by a hit is drawn with a bloodied copy of its texture.
        HostSupport.setOption("blood.master", true);
        this.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Mob mob = mobInFrontOf(this.player, 1.5);
        host().tick(1);
        this.player.attack(mob);
        host().tick(1);
        Identifier swordTexture = Identifier.withDefaultNamespace("item/diamond_sword");
        // A 16 by 16 image in one solid colour stands in for the sword texture.
        NativeImage pixels = new NativeImage(16, 16, false);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                pixels.setPixel(x, y, 0xFF40C0F0);
            }
        }
        // The image is registered under the sword's texture id, then wrapped as the sprite of a
        // single south-facing quad.
        this.client.getTextureManager().register(swordTexture, new DynamicTexture(() -> "test", pixels));
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(swordTexture, pixels));
        BakedQuad quad = new BakedQuad(new Vector3f(), new Vector3f(1, 0, 0), new Vector3f(1, 1, 0), new Vector3f(0, 1, 0), 0L, 0L, 0L, 0L,
                Direction.SOUTH, new BakedQuad.MaterialInfo(sprite, null, -1));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // The quad source returns the quad only for the unculled (null) face, so the render draws
        // exactly that quad.
        new ItemRenderer(new net.minecraft.client.color.item.ItemColors()).render(local().getMainHandItem(),
                ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false, new PoseStack(), buffers, 0xF000F0, 0,
                (state, face, random) -> face == null ? List.of(quad) : List.of());
        // The texture of the last render type requested must be a generated one under
        // dynamic/blood/.
        Identifier drawn = ((net.minecraft.client.renderer.rendertype.RenderType) buffers.requested().getLast()).texture();
        assertTrue(drawn.getPath().startsWith("dynamic/blood/"), drawn.toString());
    }

    /**
     * A vertex consumer that counts addVertex calls into an array shared with the test, so
     * renderer calls can be checked by count.
     */
    private record CountingConsumer(int[] count) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.count[0]++;
            return this;
        }
    }
}
