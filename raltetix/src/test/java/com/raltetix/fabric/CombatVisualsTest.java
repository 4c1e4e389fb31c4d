/*
 * Checks combat visuals on the client: sword trails in first and third person, trail colours taken
 * from the weapon's art, and blood on held items, worn helmets and hurt mobs. It also checks the
 * feedback shown on hits, entity events, spear stabs and landing arrows. Each test joins a local
 * player with first-person trails and blood switched on. It then either renders through the game's
 * own renderers into a SubmitNodeStorage and inspects the submitted geometry, items and models, or
 * counts particles. art() swaps textures for one-colour images by wrapping the client's resource
 * manager, so after each test HostSupport.reset and a full reload undo any swap.
 */
package com.raltetix.fabric;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.mobInFrontOf;
import static com.raltetix.HostSupport.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.HostSupport;
import com.raltetix.combat.AttackType;
import com.raltetix.network.HitFeedbackPayload;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatVisualsTest {
    /**
     * Texture id returned by the test mob renderer in hurtMobIsBloodiedThroughItsRenderState,
     * which registers its image.
     */
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/test_mob.png");
    private final Minecraft client = Minecraft.getInstance();
    private ServerPlayer player;

    @TempDir
    Path folder;

    @BeforeEach
    void joinWithTrailsAndBloodOn() {
        // Every test relies on first-person trails and blood, so both options are set before each
        // one.
        this.player = HostSupport.joinLocal("Painter", false);
        HostSupport.setOption("sword_trail.first_person", true);
        HostSupport.setOption("blood.master", true);
    }

    @AfterEach
    void reset() {
        HostSupport.reset();
        // The reload drops any resource manager that art() or a test installed.
        host().reload();
    }

    private LocalPlayer local() {
        return this.client.player;
    }

    @Test
    void swordSwingLeavesATrailStripButAStickDoesNot() {
        // At least four vertices means at least one quad of trail; the stick must submit none.
        assertTrue(swingFrames(new ItemStack(Items.DIAMOND_SWORD)).vertices().size() >= 4);
        assertEquals(0, swingFrames(new ItemStack(Items.STICK)).vertices().size());
    }

    @Test
    void spearInUsePlaysItsClipAndLeavesATrailStrip() {
        // Holding a spear and using it for a tick must play the spear clip on the action overlay
        // and draw a trail.
        host().handle("hold minecraft:iron_spear");
        host().handle("use");
        host().tick(1);
        assertTrue(HostSupport.layer("vivid_move:action_overlay").contains(": vivid_move:spear "));
        assertTrue(trailFrames().vertices().size() >= 4);
    }

    /** Renders the first-person arm over a few ticks of a swing; returns the largest trail strip submitted. */
    private SubmitNodeStorage.Geometry swingFrames(ItemStack stack) {
        this.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // A tick lets the client see the new item before the swing starts.
        host().tick(1);
        local().swing(InteractionHand.MAIN_HAND);
        return trailFrames();
    }

    /** Renders the first-person arm over a few ticks; returns the largest trail strip submitted. */
    private SubmitNodeStorage.Geometry trailFrames() {
        ItemInHandRenderer renderer = new ItemInHandRenderer(new ItemModelResolver());
        SubmitNodeStorage collector = new SubmitNodeStorage();
        // Four frames with swing progress 0, 0.25, 0.5 and 0.75 at full packed light, with one
        // tick after each.
        for (int frame = 0; frame < 4; frame++) {
            renderer.submitArmWithItem(local(), 1.0F, 0.0F, InteractionHand.MAIN_HAND, frame / 4.0F, local().getMainHandItem(), 0.0F,
                    new PoseStack(), collector, 0xF000F0);
            host().tick(1);
        }
        return trail(collector);
    }

    private static SubmitNodeStorage.Geometry trail(SubmitNodeStorage collector) {
        // Picks the trail-order geometry with the most vertices. When there is none it returns an
        // empty geometry, so callers can still check its size.
        return collector.geometry().stream()
                .filter(geometry -> geometry.order() == SwordTrailRenderer.TRAIL_ORDER)
                .max(Comparator.comparingInt(geometry -> geometry.vertices().size()))
                .orElse(new SubmitNodeStorage.Geometry(0, null, List.of(), List.of()));
    }

    @Test
    void tridentAndThirdPersonSwordLeaveTrailsInTheColoursOfTheirArt() throws IOException {
        // Gives the trident and diamond sword art one colour each, so trail colours can be matched
        // exactly.
        art(Map.of(Identifier.withDefaultNamespace("textures/entity/trident.png"), 0xFFC03020,
                Identifier.withDefaultNamespace("textures/item/diamond_sword.png"), 0xFF2050E0));
        SubmitNodeStorage.Geometry trident = swingFrames(new ItemStack(Items.TRIDENT));
        assertTrue(trident.vertices().size() >= 4);
        // Every trail vertex must carry the trident art's colour.
        assertTrue(trident.colors().stream().allMatch(color -> color == 0xFFC03020), trident.colors().toString());

        // A second player, seen through its client copy, tests the third-person trail.
        ServerPlayer swinger = host().join("Swinger", false);
        swinger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        host().tick(1);
        AbstractClientPlayer seen = (AbstractClientPlayer) host().clientCopy(swinger);
        seen.swing(InteractionHand.MAIN_HAND);
        SubmitNodeStorage.Geometry sword = trail(render(seen));
        // Renders again after each of three ticks and keeps the last frame's trail.
        for (int frame = 0; frame < 3; frame++) {
            host().tick(1);
            sword = trail(render(seen));
        }
        assertTrue(sword.vertices().size() >= 4);
        assertTrue(sword.colors().stream().allMatch(color -> color == 0xFF2050E0), sword.colors().toString());
    }

    @Test
    void heldSwordIsSubmittedWithItsSpriteUntilStainedThenWithItsBloodiedTexture() throws IOException {
        art(Map.of(Identifier.withDefaultNamespace("textures/item/diamond_sword.png"), 0xFF2050E0));
        this.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        host().tick(1);
        // Before any hit, the held sword is submitted as an item with its normal sprite.
        SubmitNodeStorage clean = render(local());
        assertEquals(Identifier.withDefaultNamespace("item/diamond_sword"),
                clean.items().getFirst().quads().getFirst().getSprite().contents().name());

        Mob mob = mobInFrontOf(this.player, 1.5);
        host().tick(1);
        // After a hit on a mob 1.5 blocks ahead, the sword is no longer submitted as an item. It
        // becomes a 4-vertex quad with a dynamic/blood/ texture.
        this.player.attack(mob);
        host().tick(1);
        SubmitNodeStorage stained = render(local());
        assertTrue(stained.items().isEmpty());
        assertTrue(stained.geometry().stream().anyMatch(geometry -> geometry.vertices().size() == 4
                && geometry.renderType().texture().getPath().startsWith("dynamic/blood/")), stained.geometry().toString());
    }

    @Test
    void hurtWearersHelmetIsBloodiedAndAFreshlyWornOnePops() throws IOException {
        art(Map.of(Identifier.withDefaultNamespace("textures/entity/equipment/humanoid/iron_helmet.png"), 0xFFA0A0A0));
        // Equips the helmet by using it, then stops. Two ticks later the fresh helmet must still
        // be popping, with an x scale other than 1.
        host().handle("hold minecraft:iron_helmet");
        host().handle("use");
        host().handle("unuse");
        host().tick(2);
        SubmitNodeStorage.Model fresh = render(local()).models().getFirst();
        assertNotEquals(1.0F, fresh.pose().getScale(new Vector3f()).x(), 1.0E-4F);

        // Four damage and twenty ticks later the pop is over, the scale is back to 1 and the
        // helmet uses a blood texture.
        this.player.hurtServer(this.player.level(), this.player.damageSources().playerAttack(this.player), 4.0F);
        host().tick(20);
        SubmitNodeStorage.Model worn = render(local()).models().getFirst();
        assertEquals(1.0F, worn.pose().getScale(new Vector3f()).x(), 1.0E-4F);
        assertTrue(worn.renderType().texture().getPath().startsWith("dynamic/blood/"), worn.renderType().texture().toString());
    }

    /** Puts solid-colour art of the game under the given texture ids on top of the packs, as a resource pack would. */
    private void art(Map<Identifier, Integer> textures) throws IOException {
        Map<Identifier, Resource> files = new HashMap<>();
        for (Map.Entry<Identifier, Integer> texture : textures.entrySet()) {
            // Writes a 16×16 image filled with the one colour, one PNG per texture id.
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            int[] pixels = new int[16 * 16];
            Arrays.fill(pixels, texture.getValue());
            image.setRGB(0, 0, 16, 16, pixels, 0, 16);
            // Slashes become underscores, e.g. textures/item/diamond_sword.png is stored as
            // textures_item_diamond_sword.png.
            Path file = this.folder.resolve(texture.getKey().getPath().replace('/', '_'));
            ImageIO.write(image, "png", file.toFile());
            files.put(texture.getKey(), new Resource("test", file));
        }
        ResourceManager packs = this.client.getResourceManager();
        // Wraps the current manager. Each listing returns the packs' results plus every test file
        // under the requested folder that passes the filter, and a test file replaces any pack
        // file with the same id.
        this.client.setResourceManager((path, filter) -> {
            Map<Identifier, Resource> found = new HashMap<>(packs.listResources(path, filter));
            files.forEach((id, file) -> {
                // The added "/" lets a listing of "textures" match textures/item/... but not a
                // sibling folder such as "texturesx".
                if (id.getPath().startsWith(path + "/") && filter.test(id)) {
                    found.put(id, file);
                }
            });
            return found;
        });
        // Runs the client's resource reload so the new art is read.
        this.client.onResourceLoadFinished();
    }

    @Test
    void reloadRereadsSwordTrailSettings() {
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // The default pack enables the diamond sword trail.
        assertTrue(SwordTrailResources.style(sword).enabled());
        var packs = this.client.getResourceManager();
        this.client.setResourceManager(new net.minecraft.server.packs.resources.ResourceManager() {
            @Override
            public Map<Identifier, net.minecraft.server.packs.resources.Resource> listResources(String path,
                    java.util.function.Predicate<Identifier> filter) {
                Map<Identifier, net.minecraft.server.packs.resources.Resource> found = new HashMap<>(packs.listResources(path, filter));
                return found;
            }

            @Override
            public java.util.List<net.minecraft.server.packs.resources.Resource> getResourceStack(Identifier id) {
                try {
                    var file = java.nio.file.Files.createTempFile("trails", ".json");
                    java.nio.file.Files.writeString(file, "{\"items\": {\"minecraft:diamond_sword\": {\"enabled\": false}}}");
                    return java.util.List.of(new net.minecraft.server.packs.resources.Resource("test", file));
                } catch (java.io.IOException exception) {
                    throw new java.io.UncheckedIOException(exception);
                }
            }
        });
        this.client.onResourceLoadFinished();
        // The reload made style re-read the settings and see the trail off; a host reload turns it
        // back on.
        assertFalse(SwordTrailResources.style(sword).enabled());
        host().reload();
        assertTrue(SwordTrailResources.style(sword).enabled());
    }

    @Test
    void hurtMobIsBloodiedThroughItsRenderState() {
        Mob mob = mobInFrontOf(this.player, 2.0);
        // A skeleton at x + 1, z − 6 from the player, hit along with the mob to show it gains no
        // blood.
        Mob skeleton = new Mob(EntityType.SKELETON, this.player.level());
        skeleton.setPos(this.player.getX() + 1.0, this.player.getY(), this.player.getZ() - 6.0);
        this.player.level().addFreshEntity(skeleton);
        host().tick(1);
        this.player.attack(mob);
        this.player.attack(skeleton);
        host().tick(1);
        LivingEntity clientMob = (LivingEntity) host().clientCopy(mob);
        // The mob's client copy must carry body blood after the hit, while the skeleton's stays at
        // 0.
        assertTrue(BloodVisualState.bodyBlood(clientMob) > 0.0);
        assertEquals(0.0, BloodVisualState.bodyBlood((LivingEntity) host().clientCopy(skeleton)));

        // A one-colour 16×16 skin, so any stain shows as a changed pixel.
        NativeImage skin = new NativeImage(16, 16, false);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                skin.setPixel(x, y, 0xFF80A060);
            }
        }
        this.client.getTextureManager().register(TEXTURE, new DynamicTexture(() -> "test", skin));
        // A minimal renderer built with a null context that only supplies a render state and the
        // test texture.
        var renderer = new LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>>(null) {
            @Override
            public LivingEntityRenderState createRenderState() {
                return new LivingEntityRenderState();
            }

            @Override
            public Identifier getTextureLocation(LivingEntityRenderState state) {
                return TEXTURE;
            }
        };
        LivingEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(clientMob, state, 1.0F);
        // Extracting the render state must copy the blood level into it, read through
        // BloodRenderStateAccess.
        assertTrue(((BloodRenderStateAccess) state).ralteTix$getBlood() > 0.0);
        // For a bloodied state, getRenderType must use a different texture, a DynamicTexture copy
        // of the skin.
        Identifier bloodied = renderer.getRenderType(state, true, false, false).texture();
        assertNotEquals(TEXTURE, bloodied);
        NativeImage copy = assertInstanceOf(DynamicTexture.class, this.client.getTextureManager().getTexture(bloodied)).getPixels();
        boolean stained = false;
        // At least one pixel of the copy must differ from the base colour.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                stained |= copy.getPixel(x, y) != 0xFF80A060;
            }
        }
        assertTrue(stained);
    }

    @Test
    void hitBlockSpearAndArrowFeedback() {
        Mob mob = mobInFrontOf(this.player, 2.0);
        host().tick(1);
        LivingEntity clientMob = (LivingEntity) host().clientCopy(mob);
        // Feeds the client a SWEEP_LEFT hit feedback from the player on the mob, with wave mode 0.
        ClientPlayNetworking.receive(new HitFeedbackPayload(this.player.getId(), mob.getId(), AttackType.SWEEP_LEFT, 0));
        host().tick(1);
        ModelPart[] parts = new ModelPart[6];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new ModelPart(Map.of());
        }
        // Applying the feedback to six blank parts must move the first one, and the view bob must
        // then move the camera off identity.
        HitFeedbackClient.apply(mob.getId(), parts[0], parts[1], parts[2], parts[3], parts[4], parts[5]);
        assertTrue(parts[0].xRot != 0.0F || parts[0].yRot != 0.0F || parts[0].zRot != 0.0F || parts[0].x != 0.0F || parts[0].z != 0.0F);
        PoseStack camera = new PoseStack();
        this.client.gameRenderer.bobView(new CameraRenderState(), camera);
        assertFalse(camera.last().pose().equals(new Matrix4f()));

        long waves = impactWaves();
        // Entity event 29 on the mob must add two impact waves.
        clientMob.handleEntityEvent((byte) 29);
        assertEquals(waves + 2, impactWaves());

        this.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SPEAR));
        host().tick(5);
        // Lowering the count by 2 makes the assert below, waves + 4, mean two more waves than
        // before the stab.
        waves = impactWaves() - 2;
        assertTrue(local().stabAttack(EquipmentSlot.MAINHAND, clientMob, 1.0F, false, false, false));
        assertEquals(waves + 4, impactWaves());
        host().tick(3);
        waves = impactWaves();
        // Event 2 adds no waves on the mob but two on the local player.
        clientMob.handleEntityEvent((byte) 2);
        assertEquals(waves, impactWaves());
        local().handleEntityEvent((byte) 2);
        assertEquals(waves + 2, impactWaves());

        AbstractArrow arrow = new AbstractArrow(EntityType.ARROW, this.client.level) { };
        arrow.setOwner(local());
        // The player's own arrow starts at y 64.5, three blocks away along z, falling 2 blocks per
        // tick.
        arrow.setPos(local().getX(), 63.5 + 1.0, local().getZ() - 3.0);
        arrow.setDeltaMovement(new Vec3(0.0, -2.0, 0.0));
        long particles = this.client.particleEngine.particles().size();
        arrow.tick();
        // One tick must add at least 18 particles, written as 2 + 16.
        assertTrue(this.client.particleEngine.particles().size() >= particles + 2 + 16);
    }

    private long impactWaves() {
        // Counts live impact wave particles; callers compare counts taken before and after an
        // event.
        return this.client.particleEngine.particles().stream().filter(ImpactWaveParticle.class::isInstance).count();
    }
}
