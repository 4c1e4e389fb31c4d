// Stand-in for the game's entity: id, position, rotation, motion and box, kept as plain state.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround = true;
    private boolean removed;
    private boolean crouching;
    private boolean sprinting;
    private boolean swimming;
    public double fallDistance;
    public boolean hurtMarked;
    public int tickCount;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private boolean invisible;
    private final RandomSource random = RandomSource.create();
    public float yRotO;
    public float xRotO;
    private Entity vehicle;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public Level level() {
        return this.level;
    }

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    public Vec3 position() {
        return this.position;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getBbHeight() {
        return this.type.height();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public Entity getVehicle() {
        return this.vehicle;
    }


    public void stopRiding() {
        this.vehicle = null;
    }

    /** A mouse turn: yaw by 0.15 degrees per unit, pitch the same way, kept within straight up and down. */
    public void turn(double yaw, double pitch) {
        this.yRot += (float) yaw * 0.15F;
        // Unlike the game, the previous-tick rotations yRotO and xRotO are not shifted by the same
        // turn.
        this.xRot = Math.clamp(this.xRot + (float) pitch * 0.15F, -90.0F, 90.0F);
    }

    public float getEyeHeight() {
        // Always 85% of the height here, so a player's eyes sit at 1.53 rather than the game's
        // 1.62.
        return this.type.height() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return this.position.add(0.0, getEyeHeight(), 0.0);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    /** The position between the last tick's and this one's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(this.xo + (getX() - this.xo) * partialTick, this.yo + (getY() - this.yo) * partialTick,
                this.zo + (getZ() - this.zo) * partialTick);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(getX(), getY(), getZ());
    }

    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored; the game interpolates between last tick's rotation and this
        // tick's.
        return getLookAngle();
    }

    public RandomSource getRandom() {
        return this.random;
    }

    public boolean isInvisible() {
        return this.invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public float maxUpStep() {
        return 0.6F;
    }

    /** The block hit along the look, within the distance. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        return this.level.clip(new ClipContext(eye, eye.add(getViewVector(partialTick).scale(distance)),
                ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(this.xRot, this.yRot);
    }

    public AABB getBoundingBox() {
        double half = this.type.width() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + this.type.height(), getZ() + half);
    }

    public double distanceToSqr(Entity other) {
        return this.position.distanceToSqr(other.position);
    }

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void push(double x, double y, double z) {
        this.deltaMovement = this.deltaMovement.add(x, y, z);
    }

    public boolean onGround() {
        return this.onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void discard() {
        this.removed = true;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return isAlive();
    }

    public boolean isCrouching() {
        return this.crouching;
    }

    public void setShiftKeyDown(boolean crouching) {
        this.crouching = crouching;
    }

    public boolean isSprinting() {
        return this.sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** In water when the block at the feet is water. */
    public boolean isInWater() {
        // Only a water block at the feet counts here; the game tracks water fluid touching the
        // box, updated each tick.
        return this.level.getBlockState(BlockPos.containing(getX(), getY(), getZ())).getBlock() == Blocks.WATER;
    }

    public boolean isUnderWater() {
        return this.level.getBlockState(BlockPos.containing(getX(), getEyeY(), getZ())).getBlock() == Blocks.WATER;
    }

    public double getFluidHeight(TagKey<Fluid> fluid) {
        return isInWater() ? 1.0 : 0.0;
    }

    public boolean isSwimming() {
        return this.swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isPassenger() {
        return this.vehicle != null;
    }

    /** One game tick: the entity moves by its motion. */
    public void tick() {
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        this.xOld = getX();
        this.yOld = getY();
        this.zOld = getZ();
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
        this.tickCount++;
        // Here every server-side entity moves itself by its motion in tick, whereas the game's
        // Entity.tick only runs the base tick and subclasses do their own moving.
        if (!this.level.isClientSide()) {
            move();
        }
    }

    /**
     * The server moves the entity by its motion: it falls under gravity until it stands on a solid
     * block, and on the ground its horizontal motion dies away.
     */
    private void move() {
        Vec3 next = this.position.add(this.deltaMovement);
        BlockPos below = BlockPos.containing(next.x, next.y - 1.0E-3, next.z);
        // Only the block under the new position is tested, and a landing entity snaps to one above
        // that block's base whatever its shape's height; walls and ceilings are passed through,
        // unlike the game's box collision.
        boolean landed = this.deltaMovement.y <= 0.0 && !this.level.getBlockState(below).getCollisionShape(this.level, below).isEmpty();
        if (landed) {
            next = new Vec3(next.x, below.getY() + 1.0, next.z);
            this.fallDistance = 0.0;
        } else if (this.deltaMovement.y < 0.0) {
            this.fallDistance -= this.deltaMovement.y;
        }
        this.position = next;
        this.onGround = landed;
        double friction = landed ? 0.546 : 0.91;
        this.deltaMovement = new Vec3(this.deltaMovement.x * friction, landed ? 0.0 : (this.deltaMovement.y - 0.08) * 0.98,
                this.deltaMovement.z * friction);
    }
}
