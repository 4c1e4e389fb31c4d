/*
 * Loads attack data from JSON resources under vivid_move on each resource reload and answers which
 * attack set applies to an item stack. Every file is parsed and sorted by identifier, and named
 * attack actions go into a library first. Weapon files are parsed only after that, and each of
 * their attack references must resolve against the library. The finished list replaces a volatile
 * static snapshot in one assignment, which find reads without locking. A file that fails to read
 * or parse is logged and skipped, and the others still load.
 */
package com.raltetix.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.raltetix.RalteTix;
import com.raltetix.combat.AttackAttribute;
import com.raltetix.combat.AttackDefinition;
import com.raltetix.combat.AttackType;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class WeaponAttackManager implements ResourceManagerReloadListener {
    public static final WeaponAttackManager INSTANCE = new WeaponAttackManager();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Replaced whole on each reload and never mutated, so a reader sees either the old or the new
     * complete list.
     */
    private static volatile List<WeaponAttackSet> definitions = List.of();

    protected WeaponAttackManager() {
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<Identifier, JsonElement> resources = new LinkedHashMap<>();
        // A file that cannot be read is logged here and is then simply absent from the parsing
        // below.
        manager.listResources("vivid_move", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (BufferedReader reader = resource.openAsReader()) {
                resources.put(id, JsonParser.parseReader(reader));
            } catch (Exception exception) {
                RalteTix.LOGGER.error("Unable to read attack resource {}", id, exception);
            }
        });

        Map<Identifier, AttackDefinition> actionLibrary = new LinkedHashMap<>();
        List<Map.Entry<Identifier, JsonElement>> weaponFiles = new ArrayList<>();
        // Sorting by identifier fixes the order in which action files fill the library and the
        // order of weapon sets that find walks.
        resources.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                String path = entry.getKey().getPath();
                try {
                    if (path.startsWith("attack_actions/") || path.startsWith("vivid_move/attack_actions/")) {
                        // A root that is not a JSON object throws here and is logged as an invalid
                        // action file.
                        parseActionFile(entry.getKey(), entry.getValue().getAsJsonObject(), actionLibrary);
                    } else if (path.startsWith("weapons/") || path.startsWith("vivid_move/weapons/")) {
                        weaponFiles.add(entry);
                    }
                } catch (RuntimeException exception) {
                    RalteTix.LOGGER.error("Invalid attack action file {}", entry.getKey(), exception);
                }
            });

        // Weapons are parsed after every action file, so a reference resolves no matter which file
        // defined the action.
        List<WeaponAttackSet> loadedWeapons = new ArrayList<>();
        for (Map.Entry<Identifier, JsonElement> entry : weaponFiles) {
            try {
                loadedWeapons.add(parseWeapon(entry.getValue().getAsJsonObject(), actionLibrary));
            } catch (RuntimeException exception) {
                RalteTix.LOGGER.error("Invalid weapon attack file {}", entry.getKey(), exception);
            }
        }
        // The size logged next counts only weapons that parsed; rejected files are not included.
        definitions = List.copyOf(loadedWeapons);
        RalteTix.LOGGER.info("Loaded {} attack actions and {} weapon definitions", actionLibrary.size(), definitions.size());
    }

    /**
     * Tag sets win. The first set whose tag contains the item returns at once, while an item-id
     * match is remembered and returned only if no tag set matches. Example: for a stack matched by
     * both an item-id set and a later tag set, the tag set is returned. When several item-id sets
     * name the same item, the last one in list order wins.
     */
    public Optional<WeaponAttackSet> find(ItemStack stack) {
        WeaponAttackSet itemMatch = null;
        for (WeaponAttackSet set : definitions) {
            if (set.tag() != null) {
                // The TagKey is rebuilt from the stored identifier on every lookup.
                TagKey<Item> key = TagKey.create(Registries.ITEM, set.tag());
                if (stack.is(key)) return Optional.of(set);
            } else if (BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(set.item())) {
                itemMatch = set;
            }
        }
        return Optional.ofNullable(itemMatch);
    }

    private static void parseActionFile(Identifier fileId, JsonObject root, Map<Identifier, AttackDefinition> actions) {
        JsonObject entries = root.getAsJsonObject("actions");
        if (entries == null) throw new JsonParseException("Missing actions object");
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            // A key containing a colon is a full identifier. A bare key such as "slash" in a file
            // of namespace ns becomes ns:slash.
            Identifier actionId = entry.getKey().contains(":") ? id(entry.getKey()) : Identifier.fromNamespaceAndPath(fileId.getNamespace(), entry.getKey());
            // An id already defined by this or an earlier file throws, which stops the rest of
            // this file.
            if (actions.put(actionId, parseAction(entry.getValue().getAsJsonObject())) != null) {
                throw new JsonParseException("Duplicate attack action " + actionId);
            }
        }
    }

    private static WeaponAttackSet parseWeapon(JsonObject root, Map<Identifier, AttackDefinition> library) {
        // The tag may be written with or without a leading #. Supplying both item and tag, or
        // neither, is rejected by the WeaponAttackSet constructor.
        Identifier item = root.has("item") ? id(root.get("item").getAsString()) : null;
        Identifier tag = root.has("tag") ? id(stripHash(root.get("tag").getAsString())) : null;
        AttackAttribute weaponDefault = enumValue(AttackAttribute.class, requiredString(root, "default_attack_attribute"));
        JsonObject mappings = root.getAsJsonObject("attacks");
        if (mappings == null) throw new JsonParseException("Missing attacks object");
        EnumMap<AttackType, AttackDefinition> resolved = new EnumMap<>(AttackType.class);
        for (AttackType type : AttackType.values()) {
            String key = type.serializedName();
            // Each attack type looks up its own key first and falls back to the shared "default"
            // entry. Types with neither are left out of the map.
            String reference = mappings.has(key) ? mappings.get(key).getAsString() : mappings.has("default") ? mappings.get("default").getAsString() : null;
            if (reference == null) continue;
            Identifier actionId = id(reference);
            AttackDefinition template = library.get(actionId);
            if (template == null) throw new JsonParseException("Unknown attack action " + actionId);
            // The library holds shared templates; resolve is given the attack type and the
            // weapon's default attribute, and its result is stored for that type.
            resolved.put(type, template.resolve(type, weaponDefault));
        }
        if (resolved.isEmpty()) throw new JsonParseException("Weapon resolves no attacks");
        return new WeaponAttackSet(item, tag, weaponDefault, resolved);
    }

    private static AttackDefinition parseAction(JsonObject json) {
        AttackAttribute override = json.has("attack_attribute") ? enumValue(AttackAttribute.class, json.get("attack_attribute").getAsString()) : null;
        // Absent keys take the fallbacks below, for example range 3.25 and arc 110. Library
        // templates pass null as the first argument.
        return new AttackDefinition(
            null,
            number(json, "damage_multiplier", 1F),
            number(json, "knockback_multiplier", 1F),
            number(json, "vertical_knockback", 0F),
            override,
            number(json, "range", 3.25F),
            number(json, "arc_degrees", 110F),
            integer(json, "max_targets", 8),
            integer(json, "charge_freeze_tick", 0),
            integer(json, "charge_ticks", 12),
            number(json, "charged_damage_multiplier", 1.5F)
        );
    }

    private static float number(JsonObject object, String key, float fallback) {
        // A key that is present with a non-numeric value throws from Gson instead of using the
        // fallback.
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static String requiredString(JsonObject object, String key) {
        if (!object.has(key)) throw new JsonParseException("Missing " + key);
        return object.get(key).getAsString();
    }

    private static String stripHash(String value) {
        return value.startsWith("#") ? value.substring(1) : value;
    }

    private static Identifier id(String value) {
        return Identifier.parse(value);
    }

    private static <T extends Enum<T>> T enumValue(Class<T> type, String value) {
        // The JSON value is upper-cased with the ROOT locale before matching a constant name, so
        // lowercase names work. An unknown name throws IllegalArgumentException, which the reload
        // loop logs.
        return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
    }
}
