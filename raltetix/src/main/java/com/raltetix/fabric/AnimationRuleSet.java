/*
 * Client-side rules read from one resource file: animation aliases, named item predicates, and
 * entities that must not act as blood splash sources. tick polls the file on a fixed cadence and
 * reparses it only when its text differs from the last successful load. load builds every map
 * locally, swaps them into the static fields together, and then pushes the aliases to
 * RalteTixAnimations. Item rules can name each other, and evaluation carries the set of rules in
 * progress so that a cycle ends in a non-match instead of endless recursion.
 */
package com.raltetix.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltetix.RalteTix;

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

/** Loads optional overrides from the resource manager as animation_rules.json, rechecked every 20 client ticks. */
public final class AnimationRuleSet {
    private static final Identifier FILE = Identifier.fromNamespaceAndPath("vivid_move", "animation_rules.json");
    private static Map<String, Identifier> animations = Map.of();
    private static Map<String, ItemRule> itemRules = Map.of();
    private static EntityRule noBloodSplashSources = EntityRule.EMPTY;
    /**
     * This is the text of the last successful parse. A failed parse leaves it unchanged, so the
     * same broken file is retried and logged again on each poll.
     */
    private static String lastJson = "";
    /**
     * Starts at 19 so that the very first tick reaches 20 and reads the file immediately.
     */
    private static int refreshTicks = 19;

    private AnimationRuleSet() {
    }

    public static void tick(Minecraft client) {
        // Increments before comparing, so the file is read on every 20th call and the counter goes
        // back to 0.
        if (++refreshTicks < 20) return;
        refreshTicks = 0;
        // When the file is absent nothing changes, and the previously loaded rules stay in effect.
        client.getResourceManager().getResource(FILE).ifPresent(resource -> {
            try (InputStreamReader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                String json = new BufferedReader(reader).lines().collect(Collectors.joining("\n"));
                if (!json.equals(lastJson)) load(json);
            } catch (Exception exception) {
                RalteTix.LOGGER.error("Failed to load animation rules {}", FILE, exception);
            }
        });
    }

    private static void load(String json) {
        // Any exception here reaches tick before a field is assigned, so a malformed file leaves
        // all earlier rules in place.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        Map<String, Identifier> loadedAnimations = new HashMap<>();
        JsonObject names = root.getAsJsonObject("animations");
        if (names != null) {
            names.entrySet().forEach(entry -> {
                Identifier id = Identifier.tryParse(entry.getValue().getAsString());
                // Alias values that are not valid identifiers are dropped without a log entry.
                if (id != null) loadedAnimations.put(entry.getKey(), id);
            });
        }

        Map<String, ItemRule> loadedRules = new HashMap<>();
        JsonObject rules = root.getAsJsonObject("item_rules");
        if (rules != null) {
            rules.entrySet().forEach(entry -> loadedRules.put(entry.getKey(), ItemRule.parse(entry.getValue().getAsJsonObject())));
        }
        JsonObject bloodRules = root.getAsJsonObject("blood_rules");
        JsonObject excludedSources = bloodRules == null ? null : bloodRules.getAsJsonObject("no_splash_sources");

        // The fields are assigned only after every section has parsed, so readers never see a mix
        // of old and new rules.
        animations = Map.copyOf(loadedAnimations);
        itemRules = Map.copyOf(loadedRules);
        noBloodSplashSources = excludedSources == null ? EntityRule.EMPTY : EntityRule.parse(excludedSources);
        lastJson = json;
        RalteTixAnimations.applyAnimationMappings(animations);
        RalteTix.LOGGER.info(
            "Loaded {} animation aliases, {} item rules and {} blood splash exclusions from {}",
            animations.size(),
            itemRules.size(),
            noBloodSplashSources.size(),
            FILE
        );
    }

    /**
     * Each query starts with a fresh visiting set. An unknown rule name matches nothing.
     */
    public static boolean matches(String rule, ItemStack stack) {
        return matches(rule, stack, new HashSet<>());
    }

    /** A rule already being evaluated on the current path does not match again. */
    private static boolean matches(String rule, ItemStack stack, Set<String> visiting) {
        ItemRule predicate = itemRules.get(rule);
        // add returns false if the rule is already on the current path. Example: if A refers to B
        // and B refers to A, evaluating A visits B, and B's reference back to A yields false.
        if (predicate == null || !visiting.add(rule)) return false;
        boolean result = predicate.matches(stack, visiting);
        // Removing the rule afterwards lets it be evaluated again on a sibling branch, so only
        // true cycles are cut.
        visiting.remove(rule);
        return result;
    }

    public static Identifier animation(String key, Identifier fallback) {
        return animations.getOrDefault(key, fallback);
    }

    /** False for null entities and for entities excluded as blood splash sources by the loaded rules. */
    public static boolean allowsBloodSplashSource(LivingEntity entity) {
        return entity != null && !noBloodSplashSources.matches(entity);
    }

    /** Checks only the explicit entity list, not the entity type tags. */
    static boolean bloodSplashSourceExcluded(Identifier entityType) {
        return noBloodSplashSources.entities.contains(entityType);
    }

    private record EntityRule(List<TagKey<EntityType<?>>> tags, Set<Identifier> entities) {
        private static final EntityRule EMPTY = new EntityRule(List.of(), Set.of());

        private static EntityRule parse(JsonObject json) {
            List<TagKey<EntityType<?>>> tags = new ArrayList<>();
            Set<Identifier> entities = new HashSet<>();
            for (String value : ItemRule.strings(json.getAsJsonArray("entity_type_tags"))) {
                Identifier id = Identifier.tryParse(value);
                if (id != null) tags.add(TagKey.create(Registries.ENTITY_TYPE, id));
            }
            for (String value : ItemRule.strings(json.getAsJsonArray("entities"))) {
                Identifier id = Identifier.tryParse(value);
                if (id != null) entities.add(id);
            }
            return new EntityRule(List.copyOf(tags), Set.copyOf(entities));
        }

        private boolean matches(LivingEntity entity) {
            Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            // The explicit id list is checked first; tags are tested through the built-in registry
            // holder of the entity type.
            return entities.contains(type)
                || tags.stream().anyMatch(tag -> entity.getType().builtInRegistryHolder().is(tag));
        }

        private int size() {
            return tags.size() + entities.size();
        }
    }

    private record ItemRule(List<TagKey<Item>> tags, Set<Identifier> items, List<String> anyRules, boolean chargedCrossbow) {
        private static ItemRule parse(JsonObject json) {
            List<TagKey<Item>> tags = new ArrayList<>();
            Set<Identifier> items = new HashSet<>();
            // These are names of other item rules; any one of them matching counts like a direct
            // tag or item match.
            List<String> anyRules = strings(json.getAsJsonArray("any_rules"));
            for (String value : strings(json.getAsJsonArray("tags"))) {
                Identifier id = Identifier.tryParse(value);
                if (id != null) tags.add(TagKey.create(Registries.ITEM, id));
            }
            for (String value : strings(json.getAsJsonArray("items"))) {
                Identifier id = Identifier.tryParse(value);
                if (id != null) items.add(id);
            }
            // charged_crossbow is false when the key is absent.
            return new ItemRule(List.copyOf(tags), Set.copyOf(items), List.copyOf(anyRules), json.has("charged_crossbow") && json.get("charged_crossbow").getAsBoolean());
        }

        private boolean matches(ItemStack stack, Set<String> visiting) {
            // Tags, item ids and referenced rules are alternatives, and any one of them is enough
            // for the base match.
            boolean base = tags.stream().anyMatch(stack::is)
                || items.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                || anyRules.stream().anyMatch(rule -> AnimationRuleSet.matches(rule, stack, visiting));
            if (!base) return false;
            // charged_crossbow narrows the base match: the stack must also carry a non-empty
            // charged projectiles component.
            if (!this.chargedCrossbow) return true;
            ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
            return projectiles != null && !projectiles.isEmpty();
        }

        private static List<String> strings(JsonArray array) {
            // A missing array reads as empty. A non-string element throws from getAsString and
            // fails the whole load.
            if (array == null) return List.of();
            List<String> values = new ArrayList<>();
            for (JsonElement value : array) values.add(value.getAsString());
            return values;
        }
    }
}
