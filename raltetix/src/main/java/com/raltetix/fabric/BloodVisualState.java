/*
 * Tracks client-side blood stain amounts for living entities and for the item stacks they wear or
 * hold, updated once per tick. tick compares each rendered living entity's health and hurt timer
 * with the values stored on the previous tick and turns any loss or new hurt animation into a
 * damage event. Each event splashes blood onto every living entity within two blocks, with less
 * blood the farther away it is. Body and stack values then fade toward a floor, and only bodies
 * fade further to zero; water drops them to the floor at once. bodyBlood and stackBlood read the
 * values, and all state is dropped when the level changes or the visuals are turned off.
 */
package com.raltetix.fabric;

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

public final class BloodVisualState
{
	/**
	 * Upper bound that clamp keeps for both body and stack values.
	 */
	public static final double MAX_BLOOD = 1.5D;

	/**
	 * Floor where ordinary fading and water washing stop; only bodies go below it, at the slower
	 * low rate.
	 */
	private static final double MIN_REMAINING_BLOOD = 0.20D;
	private static final double BODY_FADE_PER_TICK = 9.523809523809524E-5D;
	private static final double LOW_BODY_FADE_PER_TICK = 1.1111111111111112E-5D;
	private static final double EQUIPMENT_FADE_PER_TICK = 9.523809523809524E-5D;
	private static final double SPLASH_RADIUS = 2.0D;

	/**
	 * Keyed by entity id; each entry keeps the entity object it was built from, so a reused id is
	 * detected.
	 */
	private static final Map<Integer, EntityBlood> ENTITIES = new HashMap<>();
	/**
	 * Keyed by object identity, so two equal-looking stacks keep separate values.
	 */
	private static final IdentityHashMap<ItemStack, Double> STACKS = new IdentityHashMap<>();
	/**
	 * Fallback keyed by item id and damage value, holding the largest value of any matching
	 * tracked stack, so a different object for the same stack still shows the stain.
	 */
	private static final Map<StackKey, Double> STACK_COPIES = new HashMap<>();

	/**
	 * Compared by reference to detect that a new level object replaced the old one.
	 */
	private static Object levelIdentity;

	private BloodVisualState()
	{
	}

	public static void tick(Minecraft client)
	{
		if (client.level == null || !RalteTixClientConfig.bloodVisuals())
		{
			clear();
			return;
		}
		// Entity ids and stacks from an earlier level no longer apply.
		if (levelIdentity != client.level)
		{
			clear();
			levelIdentity = client.level;
		}

		List<DamageEvent> damageEvents = new ArrayList<>();
		Set<Integer> present = new HashSet<>();

		for (Entity entity : client.level.entitiesForRendering())
		{
			if (!(entity instanceof LivingEntity living))
			{
				continue;
			}

			present.add(living.getId());
			// A new entry starts from the current health and hurt timer, so no splash fires on an
			// entity's first tick.
			EntityBlood state = ENTITIES.computeIfAbsent(living.getId(), ignored -> new EntityBlood(living));
			if (state.identity != living)
			{
				state = new EntityBlood(living);
				ENTITIES.put(living.getId(), state);
			}

			float health = living.getHealth();
			// A hurt timer higher than last tick's value marks a new hit.
			boolean hurtStarted = living.hurtTime > state.hurtTime;
			float lostHealth = Math.max(0.0F, state.health - health);
			if (hurtStarted || lostHealth > 0.001F)
			{
				// A hurt animation without measurable health loss still splashes a default amount
				float visualDamage = lostHealth > 0.001F ? lostHealth : 4.0F;
				damageEvents.add(new DamageEvent(living, visualDamage));
			}

			state.health = health;
			state.hurtTime = living.hurtTime;
			decayBody(living, state);
		}

		ENTITIES.keySet().removeIf(id -> !present.contains(id));

		// Splashes run only after the whole scan, so every entity's health and hurt time is
		// already stored.
		for (DamageEvent event : damageEvents)
		{
			splash(client, event.entity, event.damage);
		}

		decayEquipment(client);
	}

	private static void splash(Minecraft client, LivingEntity damaged, float damage)
	{
		if (!AnimationRuleSet.allowsBloodSplashSource(damaged))
		{
			return;
		}

		// Example: damage 4 gives min(0.45, 0.18) = 0.18, times 1.5 = 0.27; damage of 14.8 or more
		// reaches the cap of 0.675.
		double base = Math.min(0.45D, 0.08D + damage * 0.025D) * MAX_BLOOD;
		for (Entity entity : client.level.entitiesForRendering())
		{
			if (!(entity instanceof LivingEntity living) || !living.isAlive())
			{
				continue;
			}

			double distance = living.distanceTo(damaged);
			if (distance > SPLASH_RADIUS)
			{
				continue;
			}

			// Example: at distance 1, 0.5^1.2 ≈ 0.435 of base; the damaged entity itself, at
			// distance 0, gets the full base.
			double falloff = Math.pow(Math.max(0.0D, 1.0D - distance / SPLASH_RADIUS), 1.2D);
			double amount = base * falloff;
			EntityBlood state = ENTITIES.computeIfAbsent(living.getId(), ignored -> new EntityBlood(living));
			state.blood = clamp(state.blood + amount);

			for (EquipmentSlot slot : EquipmentSlot.values())
			{
				if (isArmorSlot(slot))
				{
					addStack(living.getItemBySlot(slot), amount);
				}
			}
			addStack(living.getMainHandItem(), amount);
			// The offhand item gets three quarters of the amount.
			addStack(living.getOffhandItem(), amount * 0.75D);
		}
	}

	private static void decayBody(LivingEntity living, EntityBlood state)
	{
		if (state.blood <= 0.0D)
		{
			return;
		}

		// In water, any value above the floor resets to it in one tick.
		if (living.isInWater() && state.blood > MIN_REMAINING_BLOOD)
		{
			state.blood = MIN_REMAINING_BLOOD;
		}
		else if (state.blood > MIN_REMAINING_BLOOD)
		{
			// From 1.5 down to the floor of 0.2 takes 1.3 × 10500 = 13650 ticks.
			state.blood = Math.max(MIN_REMAINING_BLOOD, state.blood - BODY_FADE_PER_TICK);
		}
		else
		{
			// From the floor down to zero takes 0.2 × 90000 = 18000 ticks.
			state.blood = Math.max(0.0D, state.blood - LOW_BODY_FADE_PER_TICK);
		}
	}

	private static void decayEquipment(Minecraft client)
	{
		// Washing uses only the local player's water state and applies it to every tracked stack.
		boolean wash = client.player != null && client.player.isInWater();
		// Rebuilt below from the entries that remain.
		STACK_COPIES.clear();

		STACKS.entrySet().removeIf(entry ->
		{
			double value = entry.getValue();
			if (wash && value > MIN_REMAINING_BLOOD)
			{
				value = MIN_REMAINING_BLOOD;
			}
			else if (value > MIN_REMAINING_BLOOD)
			{
				value = Math.max(MIN_REMAINING_BLOOD, value - EQUIPMENT_FADE_PER_TICK);
			}
			entry.setValue(value);
			// Stacks that have become empty are dropped.
			if (value <= 0.0D || entry.getKey().isEmpty())
			{
				return true;
			}
			STACK_COPIES.merge(StackKey.of(entry.getKey()), value, Math::max);
			return false;
		});
	}

	private static void addStack(ItemStack stack, double amount)
	{
		if (stack == null || stack.isEmpty() || amount <= 0.0D || !canStain(stack))
		{
			return;
		}
		// Repeated splashes add up, capped at MAX_BLOOD.
		double value = clamp(STACKS.getOrDefault(stack, 0.0D) + amount);
		STACKS.put(stack, value);
		STACK_COPIES.merge(StackKey.of(stack), value, Math::max);
	}

	public static double bodyBlood(LivingEntity entity)
	{
		EntityBlood state = entity == null ? null : ENTITIES.get(entity.getId());
		// The identity check keeps a reused id from reporting another entity's blood.
		return state == null || state.identity != entity ? 0.0D : state.blood;
	}

	public static double stackBlood(ItemStack stack)
	{
		if (stack == null || stack.isEmpty())
		{
			return 0.0D;
		}
		// An exact object match wins over the copy lookup.
		Double direct = STACKS.get(stack);
		if (direct != null)
		{
			return direct;
		}
		return STACK_COPIES.getOrDefault(StackKey.of(stack), 0.0D);
	}

	public static boolean isArmor(ItemStack stack)
	{
		return stack != null && !stack.isEmpty() && stack.get(DataComponents.EQUIPPABLE) != null;
	}

	private static boolean isArmorSlot(EquipmentSlot slot)
	{
		return slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
	}

	public static boolean isWeaponLike(ItemStack stack)
	{
		// Weapon-like means the stack matches one of the rule set's sword, tool, mace or trident
		// categories.
		return stack != null && !stack.isEmpty() && (AnimationRuleSet.matches("sword", stack)
			|| AnimationRuleSet.matches("tool", stack)
			|| AnimationRuleSet.matches("mace", stack)
			|| AnimationRuleSet.matches("trident", stack));
	}

	public static boolean canStain(ItemStack stack)
	{
		return isArmor(stack) || isWeaponLike(stack);
	}

	private static double clamp(double value)
	{
		return Math.max(0.0D, Math.min(MAX_BLOOD, value));
	}

	public static void clear()
	{
		ENTITIES.clear();
		STACKS.clear();
		STACK_COPIES.clear();
		// The next tick then stores the current level again.
		levelIdentity = null;
	}

	/**
	 * Per-entity record of the last seen health and hurt timer and the current blood amount.
	 */
	private static final class EntityBlood
	{
		private final LivingEntity identity;
		private float health;
		private int hurtTime;
		private double blood;

		private EntityBlood(LivingEntity entity)
		{
			this.identity = entity;
			this.health = entity.getHealth();
			this.hurtTime = entity.hurtTime;
		}
	}

	private record DamageEvent(LivingEntity entity, float damage)
	{
	}

	private record StackKey(Identifier item, int damage)
	{
		private static StackKey of(ItemStack stack)
		{
			// The damage value separates worn copies of the same item; items that cannot be
			// damaged all share 0.
			return new StackKey(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.isDamageableItem() ? stack.getDamageValue() : 0);
		}
	}
}
