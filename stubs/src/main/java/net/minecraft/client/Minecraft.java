// Stand-in for the game client: the local player and client level, options, the interface, the
// input handlers and game mode, the particle engine, and one client tick (what the player looks at,
// the attack, use and drop keys, the level, particles, then the end-of-tick events: Fabric API's and
// NeoForge's).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Unlike the game's client, the resource manager lists nothing until one is set, and tick is a
 * reduced form of the game's input handling.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private final Window window = new Window();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private ClientPacketListener connection;
    private ResourceManager resourceManager = (path, filter) -> java.util.Map.of();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return this.window;
    }

    public DeltaTracker getDeltaTracker() {
        return this.deltaTracker;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public RenderBuffers renderBuffers() {
        return this.renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return this.blockRenderer;
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Runs a task on the client thread: this host has one thread, so at once. */
    public void execute(Runnable task) {
        task.run();
    }

    public ModelManager getModelManager() {
        return this.modelManager;
    }

    public BlockColors getBlockColors() {
        return this.blockColors;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }

    /** The client packs have been (re)loaded. */
    public void onResourceLoadFinished() {
    }

    /**
     * The game returns its camera entity, which can be another entity while spectating; here it is
     * always the player, which is null before one exists.
     */
    public Entity getCameraEntity() {
        return this.player;
    }

    /** One client tick. */
    public void tick() {
        if (this.player != null && this.level != null) {
            pick();
            // The game throws away attack clicks while an item is in use; here they still attack.
            while (this.options.keyAttack.consumeClick()) {
                startAttack();
            }
            continueAttack(this.gui.screen() == null && this.options.keyAttack.isDown());
            if (this.player.isUsingItem() && !this.options.keyUse.isDown()) {
                this.gameMode.releaseUsingItem(this.player);
            }
            // The game also repeats the use every four ticks while the key is held; here only
            // clicks start a use.
            while (this.options.keyUse.consumeClick()) {
                if (!this.player.isUsingItem()) {
                    startUseItem();
                }
            }
            while (this.options.keyDrop.consumeClick()) {
                // The game drops the whole stack when Control is held; here each click drops one
                // item.
                if (this.player.drop(false)) {
                    this.player.swing(InteractionHand.MAIN_HAND);
                }
            }
            this.level.tick();
        }
        this.particleEngine.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: the sections marked dirty are rebuilt (nothing is drawn). */
    public void renderFrame() {
        if (this.level != null) {
            this.levelExtractor.compileDirtySections(this.level);
        }
    }

    /** What the player looks at: the nearest entity in reach along the look, else the block. */
    public void pick() {
        Vec3 eye = this.player.getEyePosition();
        Vec3 look = this.player.getLookAngle();
        BlockHitResult block = this.level.clip(new ClipContext(eye, eye.add(look.scale(this.player.blockInteractionRange())),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this.player));
        double blockDistance = block.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : eye.distanceToSqr(block.getLocation());
        Vec3 end = eye.add(look.scale(this.player.entityInteractionRange()));
        HitResult nearest = block;
        double nearestDistance = blockDistance;
        for (Entity entity : this.level.getEntities(this.player, new AABB(eye, end).inflate(1.0), Entity::isPickable)) {
            Optional<Vec3> hit = entity.getBoundingBox().clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearestDistance) {
                nearest = new EntityHitResult(entity, hit.get());
                nearestDistance = eye.distanceToSqr(hit.get());
            }
        }
        this.hitResult = nearest;
    }

    /** The attack key was clicked: attack the entity or start breaking the block looked at. */
    public boolean startAttack() {
        // Unlike the game, no miss cooldown is set or checked, so a swing at air never delays the
        // next attack.
        if (this.hitResult == null || this.player == null) {
            return false;
        }
        boolean attacked = false;
        switch (this.hitResult.getType()) {
            case ENTITY -> {
                this.gameMode.attack(this.player, ((EntityHitResult) this.hitResult).getEntity());
                attacked = true;
            }
            case BLOCK -> {
                BlockHitResult hit = (BlockHitResult) this.hitResult;
                attacked = this.gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
            }
            case MISS -> this.player.resetAttackStrengthTicker();
        }
        this.player.swing(InteractionHand.MAIN_HAND);
        return attacked;
    }

    /**
     * The use key was clicked: for each hand in turn, the item is used on the block looked at, else
     * in the air, until one use does something.
     */
    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = InteractionResult.PASS;
            if (this.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                result = this.gameMode.performUseItemOn(this.player, hand, hit);
            }
            if (result == InteractionResult.PASS) {
                result = this.gameMode.useItem(this.player, hand);
            }
            if (result == InteractionResult.SUCCESS) {
                this.player.swing(hand);
            }
            if (result != InteractionResult.PASS) {
                return;
            }
        }
    }

    /** Each tick the attack key is held on a block, breaking goes on; otherwise it stops. */
    public void continueAttack(boolean attacking) {
        // Unlike the game, breaking goes on while an item is in use, and the arm swings every tick
        // whatever continueDestroyBlock returns.
        if (attacking && this.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            this.gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection());
            this.player.swing(InteractionHand.MAIN_HAND);
        } else if (this.gameMode != null) {
            this.gameMode.stopDestroyBlock();
        }
    }
}
