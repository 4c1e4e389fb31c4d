/*
 * Tracks client-side blood levels on living entities and on the armor and weapon stacks they
 * carry, for the public query methods to read. Each call to tick spots damage by comparing every
 * rendered entity's health and hurtTime with the values stored on the previous call. It then
 * splashes blood onto nearby living entities and their stainable gear, and fades all levels toward
 * a floor. Entity state is keyed by id but checked against the entity instance. Stack state is
 * keyed by stack instance, with a fallback map keyed by item id and damage value so that matching
 * copies of a stained stack also read as stained.
 */
package com.raltetix.universal.neoforge.fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class BloodVisualState {
    public static final double MAX_BLOOD = 1.5;

    /**
     * Fading stops at this floor. At the main rate, a level of MAX_BLOOD (1.5) takes 1.3 × 10500 =
     * 13650 ticks to reach 0.2. Below the floor only bodies keep fading, at the slower rate: 0.2 ×
     * 90000 = 18000 more ticks to reach zero.
     */
    private static final double MIN_REMAINING_BLOOD = 0.2;
    private static final double BODY_FADE_PER_TICK = 1.0 / 10500.0;
    private static final double LOW_BODY_FADE_PER_TICK = 1.0 / 90000.0;
    private static final double EQUIPMENT_FADE_PER_TICK = 1.0 / 10500.0;
    private static final double SPLASH_RADIUS = 2.0;

    private static final Map<Integer, EntityBlood> ENTITIES = new HashMap<>();
    /**
     * Identity keys keep two equal but separate stacks apart, so each instance carries its own
     * level.
     */
    private static final IdentityHashMap<ItemStack, Double> STACKS = new IdentityHashMap<>();
    /**
     * Fallback lookup for stacks that are not the tracked instance. When several tracked stacks
     * share a key, it keeps their highest level.
     */
    private static final Map<StackKey, Double> STACK_COPIES = new HashMap<>();
    private static Object levelIdentity;

    private BloodVisualState() {
    }

    public static void tick(Minecraft client) {
        if (client.level == null || !RalteTixClientConfig.bloodVisuals()) {
            clear();
            return;
        }
        // A new level object wipes all state, because ids and stack instances from the old level
        // do not carry over.
        if (levelIdentity != client.level) {
            clear();
            levelIdentity = client.level;
        }

        List<DamageEvent> damageEvents = new ArrayList<>();
        Set<Integer> present = new HashSet<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            present.add(living.getId());
            EntityBlood state = ENTITIES.computeIfAbsent(living.getId(), ignored -> new EntityBlood(living));
            // A reused id held by a different instance gets fresh state. Fresh state copies the
            // current health and hurtTime, so the first comparison finds no damage.
            if (state.identity != living) {
                state = new EntityBlood(living);
                ENTITIES.put(living.getId(), state);
            }
            float health = living.getHealth();
            // A rising hurtTime counts as a hit even when health did not drop. Then a fixed 4 is
            // used: health 20→14 gives damage 6, while a hit with no health loss gives 4.
            boolean hurtStarted = living.hurtTime > state.hurtTime;
            float lostHealth = Math.max(0.0F, state.health - health);
            if (hurtStarted || lostHealth > 0.001F) {
                float visualDamage = lostHealth > 0.001F ? lostHealth : 4.0F;
                damageEvents.add(new DamageEvent(living, visualDamage));
            }
            state.health = health;
            state.hurtTime = living.hurtTime;
            decayBody(living, state);
        }

        // Drops state for entities that were not rendered this tick.
        ENTITIES.keySet().removeIf(id -> !present.contains(id));
        // Splashes run after the loop, so every rendered entity already has up-to-date state and
        // has already faded this tick.
        for (DamageEvent event : damageEvents) {
            splash(client, event.entity, event.damage);
        }
        decayEquipment(client);
    }

    private static void splash(Minecraft client, LivingEntity damaged, float damage) {
        if (!AnimationRuleSet.allowsBloodSplashSource(damaged)) {
            return;
        }
        // Damage 6 gives min(0.45, 0.08 + 0.15) = 0.23, then 0.345 after the 1.5 multiplier.
        // Damage of about 14.8 or more hits the cap, giving 0.675.
        double base = Math.min(0.45, 0.08 + damage * 0.025);
        base *= 1.5;
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
                continue;
            }
            double distance = living.distanceTo(damaged);
            if (distance > SPLASH_RADIUS) {
                continue;
            }

            // The damaged entity itself is at distance 0 and gets the full base amount. At
            // distance 1 the amount is 0.5^1.2 ≈ 0.435 of base. At 2 it is zero.
            double falloff = Math.pow(Math.max(0.0, 1.0 - distance / SPLASH_RADIUS), 1.2);
            double amount = base * falloff;

            EntityBlood state = ENTITIES.computeIfAbsent(living.getId(), ignored -> new EntityBlood(living));
            state.blood = clamp(state.blood + amount);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (isArmorSlot(slot)) {
                    addStack(living.getItemBySlot(slot), amount);
                }
            }
            addStack(living.getMainHandItem(), amount);
            addStack(living.getOffhandItem(), amount * 0.75);
        }
    }

    private static void decayBody(LivingEntity living, EntityBlood state) {
        if (state.blood <= 0.0) {
            return;
        }
        // Water snaps the body straight down to the floor instead of fading it.
        if (living.isInWater() && state.blood > MIN_REMAINING_BLOOD) {
            state.blood = MIN_REMAINING_BLOOD;
        } else if (state.blood > MIN_REMAINING_BLOOD) {
            state.blood = Math.max(MIN_REMAINING_BLOOD, state.blood - BODY_FADE_PER_TICK);
        } else {
            state.blood = Math.max(0.0, state.blood - LOW_BODY_FADE_PER_TICK);
        }
    }

    private static void decayEquipment(Minecraft client) {
        // One water check on the local player decides washing for every tracked stack, whoever
        // holds it.
        boolean wash = client.player != null && client.player.isInWater();
        // Copies are rebuilt from the surviving tracked stacks each tick.
        STACK_COPIES.clear();
        STACKS.entrySet().removeIf(entry -> {
            double value = entry.getValue();
            if (wash && value > MIN_REMAINING_BLOOD) {
                value = MIN_REMAINING_BLOOD;
            } else if (value > MIN_REMAINING_BLOOD) {
                value = Math.max(MIN_REMAINING_BLOOD, value - EQUIPMENT_FADE_PER_TICK);
            }
            entry.setValue(value);
            // Stacks that have become empty are dropped, which also keeps them out of the rebuilt
            // copies.
            if (value <= 0.0 || entry.getKey().isEmpty()) {
                return true;
            }
            STACK_COPIES.merge(StackKey.of(entry.getKey()), value, Math::max);
            return false;
        });
    }

    private static void addStack(ItemStack stack, double amount) {
        if (stack == null || stack.isEmpty() || amount <= 0.0 || !canStain(stack)) {
            return;
        }
        // Reading by instance and then clamping caps repeated splashes at MAX_BLOOD.
        double value = clamp(STACKS.getOrDefault(stack, 0.0) + amount);
        STACKS.put(stack, value);
        STACK_COPIES.merge(StackKey.of(stack), value, Math::max);
    }

    public static double bodyBlood(LivingEntity entity) {
        EntityBlood state = entity == null ? null : ENTITIES.get(entity.getId());
        // The identity check stops a new entity that reuses an id from reading the previous
        // holder's blood.
        return state != null && state.identity == entity ? state.blood : 0.0;
    }

    public static double stackBlood(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0.0;
        }
        Double direct = STACKS.get(stack);
        // A direct instance entry wins over the copy map.
        return direct != null ? direct : STACK_COPIES.getOrDefault(StackKey.of(stack), 0.0);
    }

    public static boolean isArmor(ItemStack stack) {
        // Any stack with an equippable component counts as armor, not only the four armor slots.
        return stack != null && !stack.isEmpty() && stack.get(DataComponents.EQUIPPABLE) != null;
    }

    private static boolean isArmorSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD
            || slot == EquipmentSlot.CHEST
            || slot == EquipmentSlot.LEGS
            || slot == EquipmentSlot.FEET;
    }

    public static boolean isWeaponLike(ItemStack stack) {
        return stack != null && !stack.isEmpty()
            && (AnimationRuleSet.matches("sword", stack) || AnimationRuleSet.matches("tool", stack)
            || AnimationRuleSet.matches("mace", stack) || AnimationRuleSet.matches("trident", stack));
    }

    public static boolean canStain(ItemStack stack) {
        return isArmor(stack) || isWeaponLike(stack);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(MAX_BLOOD, value));
    }

    public static void clear() {
        ENTITIES.clear();
        STACKS.clear();
        STACK_COPIES.clear();
        // Resetting this makes the next tick record the current level again.
        levelIdentity = null;
    }

    private record DamageEvent(LivingEntity entity, float damage) {
    }

    /**
     * Per-entity snapshot from the previous tick. Blood starts at zero.
     */
    private static final class EntityBlood {
        private final LivingEntity identity;
        private float health;
        private int hurtTime;
        private double blood;

        private EntityBlood(LivingEntity entity) {
            this.identity = entity;
            this.health = entity.getHealth();
            this.hurtTime = entity.hurtTime;
        }
    }

    /**
     * Including the damage value keeps copies with different wear apart. Stacks that cannot be
     * damaged all use 0.
     */
    private record StackKey(Identifier item, int damage) {
        private static StackKey of(ItemStack stack) {
            return new StackKey(BuiltInRegistries.ITEM.getKey(stack.getItem()),
                stack.isDamageableItem() ? stack.getDamageValue() : 0);
        }
    }
}
