/*
 * Client-side rules read from the vivid_move animation_rules.json resource: aliases for animation
 * keys, named item rules, and entity exclusions for blood splashes. tick reads the resource once
 * every 20 calls and parses it only when its text differs from the last successful load. After a
 * load, the aliases are handed to RalteTixAnimations. A named item rule can refer to other rules,
 * and matches follows those references with a visiting set that stops cycles. The static tables
 * are replaced as whole immutable collections.
 */
package com.raltetix.universal.neoforge.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltetix.universal.neoforge.RalteTix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;

public final class AnimationRuleSet {
    private static final Identifier FILE = Identifier.fromNamespaceAndPath("vivid_move", "animation_rules.json");

    /**
     * A failure while reading animations or item_rules leaves every table unchanged, because these
     * fields are assigned only after that parsing.
     */
    private static Map<String, Identifier> animations = Map.of();
    private static Map<String, ItemRule> itemRules = Map.of();
    private static EntityRule noBloodSplashSources = EntityRule.EMPTY;
    /**
     * Updated only after a load completes, so a file that fails to parse is read and tried again
     * on every poll.
     */
    private static String lastJson = "";
    /**
     * Starts at 19, so the first tick reaches 20 and reads the file at once.
     */
    private static int refreshTicks = 19;

    private AnimationRuleSet() {
    }

    public static void tick(Minecraft client) {
        // Re-read the rules file every 20 ticks and reload only when its content changed
        if (++refreshTicks < 20) {
            return;
        }
        refreshTicks = 0;

        // When the resource is missing, nothing happens and the current rules stay in effect.
        client.getResourceManager().getResource(FILE).ifPresent(resource -> {
            try (var reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // The lines are rejoined with "\n", so a change in line endings alone does not
                // count as a content change.
                String json = new BufferedReader(reader).lines().collect(Collectors.joining("\n"));
                if (!json.equals(lastJson)) {
                    load(json);
                }
            } catch (Exception exception) {
                RalteTix.LOGGER.error("Failed to load animation rules {}", FILE, exception);
            }
        });
    }

    private static void load(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        Map<String, Identifier> newAnimations = new HashMap<>();
        JsonObject animationObject = root.getAsJsonObject("animations");
        if (animationObject != null) {
            animationObject.entrySet().forEach(entry -> {
                // A value that is not a valid identifier is dropped silently; a value that is not
                // a string throws and aborts the whole load.
                Identifier id = Identifier.tryParse(entry.getValue().getAsString());
                if (id != null) {
                    newAnimations.put(entry.getKey(), id);
                }
            });
        }

        Map<String, ItemRule> newRules = new HashMap<>();
        JsonObject ruleObject = root.getAsJsonObject("item_rules");
        if (ruleObject != null) {
            // The keys become the rule names that matches() and other rules' any_rules refer to.
            ruleObject.entrySet().forEach(entry -> newRules.put(
                    entry.getKey(),
                    ItemRule.parse(entry.getValue().getAsJsonObject())
            ));
        }

        JsonObject blood = root.getAsJsonObject("blood_rules");
        JsonObject bloodSources = blood == null
                ? null
                : blood.getAsJsonObject("no_splash_sources");
        animations = Map.copyOf(newAnimations);
        itemRules = Map.copyOf(newRules);
        noBloodSplashSources = bloodSources == null
                ? EntityRule.EMPTY
                : EntityRule.parse(bloodSources);
        lastJson = json;

        // Called only once all three tables are in place.
        RalteTixAnimations.applyAnimationMappings(animations);
        RalteTix.LOGGER.info(
                "Loaded {} animation aliases, {} item rules and {} blood splash exclusions from {}",
                animations.size(),
                itemRules.size(),
                noBloodSplashSources.size(),
                FILE
        );
    }

    public static boolean matches(String name, ItemStack stack) {
        // A fresh visiting set for each top-level query, so cycle tracking never carries over
        // between calls.
        return matches(name, stack, new HashSet<>());
    }

    /** A rule already being evaluated on the current path does not match again. */
    private static boolean matches(String name, ItemStack stack, Set<String> visiting) {
        ItemRule rule = itemRules.get(name);
        // add returns false for a name already on the current path. For rules a -> b -> a, the
        // inner a returns false and the chain ends there.
        if (rule == null || !visiting.add(name)) {
            return false;
        }
        boolean result = rule.matches(stack, visiting);
        // The name is removed again after evaluation so that a separate branch can still use the
        // same rule; only a true cycle is cut off.
        visiting.remove(name);
        return result;
    }

    public static Identifier animation(String key, Identifier fallback) {
        return animations.getOrDefault(key, fallback);
    }

    public static boolean allowsBloodSplashSource(LivingEntity entity) {
        // A null entity gives false, so it is never allowed as a splash source.
        return entity != null && !noBloodSplashSources.matches(entity);
    }

    static boolean bloodSplashSourceExcluded(Identifier entityType) {
        // Checks only the explicit entity ids, not the entity type tags.
        return noBloodSplashSources.entities.contains(entityType);
    }

    private record EntityRule(List<TagKey<EntityType<?>>> tags,
                              Set<Identifier> entities) {
        private static final EntityRule EMPTY = new EntityRule(List.of(), Set.of());

        private static EntityRule parse(JsonObject object) {
            List<TagKey<EntityType<?>>> tags = new ArrayList<>();
            Set<Identifier> entities = new HashSet<>();
            for (String value : ItemRule.strings(object.getAsJsonArray("entity_type_tags"))) {
                Identifier id = Identifier.tryParse(value);
                if (id != null) {
                    tags.add(TagKey.create(Registries.ENTITY_TYPE, id));
                }
            }
            for (String value : ItemRule.strings(object.getAsJsonArray("entities"))) {
                Identifier id = Identifier.tryParse(value);
                if (id != null) {
                    entities.add(id);
                }
            }
            return new EntityRule(List.copyOf(tags), Set.copyOf(entities));
        }

        private boolean matches(LivingEntity entity) {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return entities.contains(id)
                    || tags.stream().anyMatch(tag ->
                    entity.getType().builtInRegistryHolder().is(tag));
        }

        private int size() {
            return tags.size() + entities.size();
        }
    }

    private record ItemRule(List<TagKey<Item>> tags,
                            Set<Identifier> items,
                            List<String> anyRules,
                            boolean chargedCrossbow) {
        /**
         * A missing array becomes an empty list. An invalid identifier in tags or items is
         * skipped, while any_rules names are kept as written; an unknown name simply fails to
         * match when it is evaluated.
         */
        private static ItemRule parse(JsonObject object) {
            List<TagKey<Item>> tags = new ArrayList<>();
            Set<Identifier> items = new HashSet<>();
            List<String> anyRules = strings(object.getAsJsonArray("any_rules"));

            for (String value : strings(object.getAsJsonArray("tags"))) {
                Identifier id = Identifier.tryParse(value);
                if (id != null) {
                    tags.add(TagKey.create(Registries.ITEM, id));
                }
            }
            for (String value : strings(object.getAsJsonArray("items"))) {
                Identifier id = Identifier.tryParse(value);
                if (id != null) {
                    items.add(id);
                }
            }

            return new ItemRule(
                    List.copyOf(tags),
                    Set.copyOf(items),
                    List.copyOf(anyRules),
                    object.has("charged_crossbow") && object.get("charged_crossbow").getAsBoolean()
            );
        }

        private boolean matches(ItemStack stack, Set<String> visiting) {
            // Any one of three sources is enough: an item tag, an exact item id, or a referenced
            // rule. They are checked in that order, so referenced rules are evaluated only when
            // tags and items fail.
            boolean base = tags.stream().anyMatch(stack::is)
                    || items.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                    || anyRules.stream().anyMatch(name -> AnimationRuleSet.matches(name, stack, visiting));
            if (!base) {
                return false;
            }
            // The flag narrows a base match to stacks whose CHARGED_PROJECTILES component exists
            // and holds at least one projectile.
            if (!chargedCrossbow) {
                return true;
            }
            ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
            return projectiles != null && !projectiles.isEmpty();
        }

        private static List<String> strings(JsonArray array) {
            // An absent key yields an empty list; an element that is not a string throws from
            // getAsString.
            if (array == null) {
                return List.of();
            }
            List<String> values = new ArrayList<>();
            for (JsonElement element : array) {
                values.add(element.getAsString());
            }
            return values;
        }
    }
}
