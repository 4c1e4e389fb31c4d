// Stand-in for the game's living entity: health, hurt time, knockback, held items, effects and the
// attack strength ticker.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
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
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final Set<Holder<MobEffect>> effects = new HashSet<>();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return this.health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, health);
    }

    /** Takes the damage; at no health left the entity dies and is removed. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || amount <= 0.0F) {
            return false;
        }
        setHealth(this.health - amount);
        this.hurtTime = 10;
        if (this.health <= 0.0F) {
            discard();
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

    public boolean hasEffect(Holder<MobEffect> effect) {
        return this.effects.contains(effect);
    }

    public void addEffect(Holder<MobEffect> effect) {
        this.effects.add(effect);
    }

    public boolean onClimbable() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        this.attackStrengthTicker++;
        if (this.hurtTime > 0) {
            this.hurtTime--;
        }
    }
}
