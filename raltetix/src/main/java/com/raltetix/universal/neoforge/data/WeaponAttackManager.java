/*
 * Rebuilds per-weapon attack sets from JSON resources under vivid_move on each resource reload,
 * and picks the set that applies to an item stack. Reload works in passes: every file is read,
 * then the files are sorted by identifier and the action files are parsed into a shared library.
 * Only after that are the weapon files parsed, so a weapon can reference an action from any file,
 * whatever the file order. Each weapon maps every AttackType to a resolved library action, with a
 * "default" entry filling any type it does not name. The finished list replaces a volatile field
 * in a single assignment, so find sees either the old list or the new one in full.
 */
package com.raltetix.universal.neoforge.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.raltetix.universal.neoforge.RalteTix;
import com.raltetix.universal.neoforge.combat.AttackAttribute;
import com.raltetix.universal.neoforge.combat.AttackDefinition;
import com.raltetix.universal.neoforge.combat.AttackType;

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
     * Replaced as a whole on each reload with an immutable copy; volatile so lookups on other
     * threads see the new list without locking.
     */
    private static volatile List<WeaponAttackSet> definitions = List.of();

    protected WeaponAttackManager() {
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<Identifier, JsonElement> jsonFiles = new LinkedHashMap<>();
        manager.listResources(
                "vivid_move",
                id -> id.getPath().endsWith(".json")
        ).forEach((id, resource) -> {
            // A file that cannot be opened or is not valid JSON is logged and skipped, and the
            // other files still load.
            try (BufferedReader reader = resource.openAsReader()) {
                jsonFiles.put(id, JsonParser.parseReader(reader));
            } catch (Exception exception) {
                RalteTix.LOGGER.error("Unable to read attack resource {}", id, exception);
            }
        });

        Map<Identifier, AttackDefinition> actionLibrary = new LinkedHashMap<>();
        List<Map.Entry<Identifier, JsonElement>> weaponFiles = new ArrayList<>();
        // Sorting by identifier gives action files a fixed processing order, so duplicate
        // detection does not depend on how the resource manager listed the files.
        jsonFiles.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    String path = entry.getKey().getPath();
                    try {
                        // Both a bare prefix and a repeated vivid_move/ prefix are accepted, so
                        // either directory layout under the listed root works.
                        if (path.startsWith("attack_actions/")
                                || path.startsWith("vivid_move/attack_actions/")) {
                            parseActionFile(entry.getKey(),
                                    entry.getValue().getAsJsonObject(),
                                    actionLibrary);
                        } else if (path.startsWith("weapons/")
                                || path.startsWith("vivid_move/weapons/")) {
                            weaponFiles.add(entry);
                        }
                    } catch (RuntimeException exception) {
                        RalteTix.LOGGER.error("Invalid attack action file {}", entry.getKey(), exception);
                    }
                });

        List<WeaponAttackSet> loaded = new ArrayList<>();
        // Runs only after every action file has been processed, so lookups in parseWeapon see the
        // complete library.
        for (Map.Entry<Identifier, JsonElement> entry : weaponFiles) {
            try {
                loaded.add(parseWeapon(entry.getValue().getAsJsonObject(), actionLibrary));
            } catch (RuntimeException exception) {
                RalteTix.LOGGER.error("Invalid weapon attack file {}", entry.getKey(), exception);
            }
        }

        // When no weapon file parses, this is an empty list and find returns empty for every
        // stack.
        definitions = List.copyOf(loaded);
        RalteTix.LOGGER.info(
                "Loaded {} attack actions and {} weapon definitions",
                actionLibrary.size(),
                definitions.size()
        );
    }

    /**
     * The first tag definition that matches the stack wins at once, in list order. Item
     * definitions apply only when no tag matches, and if several item definitions match, the last
     * one in the list is kept. Example: with [item sword, tag containing sword], a sword stack
     * returns the tag set.
     */
    public Optional<WeaponAttackSet> find(ItemStack stack) {
        WeaponAttackSet itemMatch = null;
        for (WeaponAttackSet definition : definitions) {
            if (definition.tag() != null) {
                TagKey<Item> tag = TagKey.create(Registries.ITEM, definition.tag());
                if (stack.is(tag)) {
                    return Optional.of(definition);
                }
            } else if (BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(definition.item())) {
                itemMatch = definition;
            }
        }
        return Optional.ofNullable(itemMatch);
    }

    private static void parseActionFile(Identifier fileId,
                                        JsonObject root,
                                        Map<Identifier, AttackDefinition> actions) {
        JsonObject actionObject = root.getAsJsonObject("actions");
        if (actionObject == null) {
            throw new JsonParseException("Missing actions object");
        }

        for (Map.Entry<String, JsonElement> entry : actionObject.entrySet()) {
            // A key with a colon is a full identifier; a bare key takes the file's namespace, so
            // "slash" in a vivid_move file becomes vivid_move:slash.
            Identifier actionId = entry.getKey().contains(":")
                    ? id(entry.getKey())
                    : Identifier.fromNamespaceAndPath(fileId.getNamespace(), entry.getKey());
            // put returns the earlier value, so a non-null result means the identifier was already
            // defined, in this file or in an earlier one.
            if (actions.put(actionId, parseAction(entry.getValue().getAsJsonObject())) != null) {
                throw new JsonParseException("Duplicate attack action " + actionId);
            }
        }
    }

    private static WeaponAttackSet parseWeapon(JsonObject root,
                                               Map<Identifier, AttackDefinition> actionLibrary) {
        // Neither field is checked here; the WeaponAttackSet constructor rejects a file that gives
        // both or neither.
        Identifier item = root.has("item")
                ? id(root.get("item").getAsString())
                : null;
        Identifier tag = root.has("tag")
                ? id(stripHash(root.get("tag").getAsString()))
                : null;
        // Required. The text is upper-cased before Enum.valueOf, so lowercase JSON names match the
        // constants; an unknown name throws IllegalArgumentException, which the caller logs.
        AttackAttribute weaponDefaultAttackAttribute =
                enumValue(AttackAttribute.class, requiredString(root, "default_attack_attribute"));

        JsonObject attackObject = root.getAsJsonObject("attacks");
        if (attackObject == null) {
            throw new JsonParseException("Missing attacks object");
        }

        EnumMap<AttackType, AttackDefinition> attacks = new EnumMap<>(AttackType.class);
        for (AttackType type : AttackType.values()) {
            String key = type.serializedName();
            // The type's own key is tried first, then "default"; if neither exists, the type is
            // left out. Example: {"default": "vivid_move:a"} maps every AttackType to
            // vivid_move:a.
            String actionName = attackObject.has(key)
                    ? attackObject.get(key).getAsString()
                    : attackObject.has("default")
                    ? attackObject.get("default").getAsString()
                    : null;
            if (actionName == null) {
                continue;
            }
            // Unlike action keys, these names get no file namespace; Identifier.parse applies its
            // own default namespace when there is no colon.
            Identifier actionId = id(actionName);
            AttackDefinition action = actionLibrary.get(actionId);
            if (action == null) {
                throw new JsonParseException("Unknown attack action " + actionId);
            }
            // The shared library entry is left unchanged; what is stored is the result of resolve
            // for this type and this weapon's default attribute.
            attacks.put(type, action.resolve(type, weaponDefaultAttackAttribute));
        }
        // This happens only when the attacks object names no AttackType and has no "default" key.
        if (attacks.isEmpty()) {
            throw new JsonParseException("Weapon resolves no attacks");
        }
        return new WeaponAttackSet(item, tag, weaponDefaultAttackAttribute, attacks);
    }

    /**
     * An action without its own attack_attribute gets a null override. Every number falls back to
     * a fixed default, for example range 3.25, arc 110 degrees and at most 8 targets.
     */
    private static AttackDefinition parseAction(JsonObject json) {
        AttackAttribute override = json.has("attack_attribute")
                ? enumValue(AttackAttribute.class, json.get("attack_attribute").getAsString())
                : null;
        return new AttackDefinition(
                null,
                number(json, "damage_multiplier", 1.0F),
                number(json, "knockback_multiplier", 1.0F),
                number(json, "vertical_knockback", 0.0F),
                override,
                number(json, "range", 3.25F),
                number(json, "arc_degrees", 110.0F),
                integer(json, "max_targets", 8),
                integer(json, "charge_freeze_tick", 0),
                integer(json, "charge_ticks", 12),
                number(json, "charged_damage_multiplier", 1.5F)
        );
    }

    private static float number(JsonObject object, String name, float fallback) {
        // A key that is present but holds a value that cannot be read as a float makes getAsFloat
        // throw; the fallback is not used in that case.
        return object.has(name) ? object.get(name).getAsFloat() : fallback;
    }

    private static int integer(JsonObject object, String name, int fallback) {
        return object.has(name) ? object.get(name).getAsInt() : fallback;
    }

    private static String requiredString(JsonObject object, String name) {
        if (!object.has(name)) {
            throw new JsonParseException("Missing " + name);
        }
        return object.get(name).getAsString();
    }

    private static String stripHash(String value) {
        return value.startsWith("#") ? value.substring(1) : value;
    }

    private static Identifier id(String value) {
        return Identifier.parse(value);
    }

    private static <T extends Enum<T>> T enumValue(Class<T> type, String value) {
        // Locale.ROOT keeps the upper-casing from depending on the system locale, which in some
        // locales maps "i" to a dotted capital I.
        return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
    }
}
