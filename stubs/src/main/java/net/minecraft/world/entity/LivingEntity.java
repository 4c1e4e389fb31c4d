// Stand-in for the game's living entity: health, hurt time (a hurt mob is printed by the host),
// knockback, held items, the item in use, effects and the attack strength ticker.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    public int hurtTime;
    protected int attackStrengthTicker;
    public float zza;
    public int deathTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private DamageSource lastDamageSource;
    private InteractionHand usedItemHand;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemTicks;
    private boolean fallFlying;
    private final Map<EquipmentSlot, ItemStack> armor = new EnumMap<>(EquipmentSlot.class);
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final Set<Holder<MobEffect>> effects = new HashSet<>();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return this.health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, health);
    }

    /** Takes the damage; at no health left the entity dies and is removed. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || isDeadOrDying() || amount <= 0.0F) {
            return false;
        }
        setHealth(this.health - amount);
        this.hurtTime = 10;
        this.lastDamageSource = source;
        if (this instanceof Mob) {
            String name = BuiltInRegistries.ENTITY_TYPE.getKey(getType()) + " id " + getId();
            host.Host.print(String.format(Locale.ROOT, "%s hurt %.1f, health %.1f", name, amount, this.health));
            if (isDeadOrDying()) {
                host.Host.print(name + " died");
            }
        }
        return true;
    }

    /** Pushes the entity away from the direction (x, z) by the given strength. */
    public void knockback(double strength, double x, double z) {
        if (strength <= 0.0) {
            return;
        }
        this.hurtMarked = true;
        Vec3 old = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(new Vec3(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - push.z));
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        knockback(strength, x, z);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return this.hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        this.hands.put(hand, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getMainHandItem();
            case OFFHAND -> getOffhandItem();
            default -> this.armor.getOrDefault(slot, ItemStack.EMPTY);
        };
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> setItemInHand(InteractionHand.MAIN_HAND, stack);
            case OFFHAND -> setItemInHand(InteractionHand.OFF_HAND, stack);
            default -> this.armor.put(slot, stack);
        }
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public DamageSource getLastDamageSource() {
        return this.lastDamageSource;
    }

    public boolean isDeadOrDying() {
        return this.health <= 0.0F;
    }

    public boolean isFallFlying() {
        return this.fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    public boolean isSleeping() {
        return false;
    }

    /** Swings the arm of the hand: the swing lasts six ticks. */
    public void swing(InteractionHand hand) {
        this.swinging = true;
        this.swingingArm = hand;
        this.swingTime = -1;
    }

    /** Starts using the item in the hand: its use ticks count from zero. */
    public void startUsingItem(InteractionHand hand) {
        this.usedItemHand = hand;
        this.useItem = getItemInHand(hand);
        this.useItemTicks = 0;
    }

    public void stopUsingItem() {
        this.usedItemHand = null;
        this.useItemTicks = 0;
    }

    /** The use button is let go: the item acts on how long it was used, and the use ends. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            getUseItem().getItem().releaseUsing(getUseItem(), level(), this, this.useItemTicks);
            stopUsingItem();
        }
    }

    public boolean isUsingItem() {
        return this.usedItemHand != null;
    }

    public InteractionHand getUsedItemHand() {
        return this.usedItemHand == null ? InteractionHand.MAIN_HAND : this.usedItemHand;
    }

    public ItemStack getUseItem() {
        return isUsingItem() ? this.useItem : ItemStack.EMPTY;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? this.useItemTicks : 0;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return this.effects.contains(effect);
    }

    public void addEffect(Holder<MobEffect> effect) {
        this.effects.add(effect);
    }

    /** An event the server sent for this entity; the client shows it (nothing is drawn). */
    public void handleEntityEvent(byte event) {
    }

    public boolean onClimbable() {
        return false;
    }

    @Override
    public void tick() {
        this.yBodyRotO = this.yBodyRot;
        this.yHeadRotO = this.yHeadRot;
        Vec3 before = position();
        super.tick();
        this.walkAnimation.update((float) Math.min(1.0, position().subtract(before).horizontalDistance() * 4.0));
        this.attackStrengthTicker++;
        if (this.hurtTime > 0) {
            this.hurtTime--;
        }
        if (this.swinging && ++this.swingTime >= 6) {
            this.swinging = false;
            this.swingTime = 0;
        }
        // A use ends when the hand no longer holds the item used.
        if (isUsingItem() && getItemInHand(this.usedItemHand) != this.useItem) {
            stopUsingItem();
        }
        if (isUsingItem()) {
            this.useItemTicks++;
        }
        // A dead entity lies dying for twenty ticks, then it is removed.
        if (isDeadOrDying() && ++this.deathTime >= 20) {
            discard();
        }
    }
}
