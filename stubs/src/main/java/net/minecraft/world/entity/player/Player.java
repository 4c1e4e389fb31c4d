// Stand-in for the game's player: profile, hunger, attack cooldown and the melee attack.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final FoodData foodData = new FoodData();
    private final DamageSources damageSources = new DamageSources();
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    public FishingHook fishing;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    public FoodData getFoodData() {
        return this.foodData;
    }

    public DamageSources damageSources() {
        return this.damageSources;
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public Abilities getAbilities() {
        return this.abilities;
    }

    public double entityInteractionRange() {
        return 3.0;
    }

    public double blockInteractionRange() {
        return 4.5;
    }

    public boolean isCreative() {
        return this.abilities.instabuild;
    }

    /** Spectators may not act on blocks; adventure players may not break them. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE;
    }

    /** Ticks until a full-strength attack: 20 divided by the held item's attack speed. */
    public float getCurrentItemAttackStrengthDelay() {
        return 20.0F / getMainHandItem().getItem().attackSpeed();
    }

    public float getAttackStrengthScale(float partialTick) {
        return Math.clamp((this.attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        this.attackStrengthTicker = 0;
    }

    protected float getEnchantedDamage(Entity target, float damage, DamageSource source) {
        return damage;
    }

    /**
     * Hits the target with the held item's damage scaled by the attack cooldown, plays the attack
     * sound and pushes the target back.
     */
    public void attack(Entity target) {
        float scale = getAttackStrengthScale(0.5F);
        DamageSource source = this.damageSources.playerAttack(this);
        float damage = getEnchantedDamage(target, getMainHandItem().getItem().attackDamage(), source)
                * (0.2F + scale * scale * 0.8F);
        resetAttackStrengthTicker();
        this.foodData.addExhaustion(0.1F);
        level().playSound(null, getX(), getY(), getZ(),
                scale > 0.9F ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_WEAK,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        if (target instanceof LivingEntity living && living.hurtServer((ServerLevel) level(), source, damage)) {
            float yaw = getYRot() * ((float) Math.PI / 180.0F);
            living.knockback(0.4, Mth.sin(yaw), -Mth.cos(yaw));
        }
    }

    /**
     * A spear's stab on the target: it hurts the target when asked to, and reports whether the
     * stab did anything.
     */
    public boolean stabAttack(EquipmentSlot slot, Entity target, float damage, boolean hurt, boolean knockback, boolean dismount) {
        boolean hit = !hurt || !(target instanceof LivingEntity living) || !(level() instanceof ServerLevel server)
                || living.hurtServer(server, this.damageSources.playerAttack(this), damage);
        if (knockback && target instanceof LivingEntity living) {
            float yaw = getYRot() * ((float) Math.PI / 180.0F);
            living.knockback(0.4, Mth.sin(yaw), -Mth.cos(yaw));
        }
        if (dismount) {
            target.stopRiding();
        }
        return hit;
    }

    /** Shows critical-hit particles on the target (nothing is drawn here). */
    public void crit(Entity target) {
    }
}
