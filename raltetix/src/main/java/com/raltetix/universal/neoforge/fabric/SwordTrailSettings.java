/*
 * Holds layered JSON trail configuration and resolves it into cached SwordTrailStyle values. Each
 * withLayer call merges one JSON source's "defaults" and "items" onto copies of the current data
 * and returns a new instance, whose constructor validates by building styles. Lookups combine
 * profile style, defaults and item override, memoised per item and profile.
 */
package com.raltetix.universal.neoforge.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public final class SwordTrailSettings {
  private final JsonObject defaults;
  private final Map<String, JsonObject> overrides;
  private final Map<StyleKey, SwordTrailStyle> styles = new HashMap<>();

  public SwordTrailSettings() {
    this(new JsonObject(), Map.of());
  }

  private SwordTrailSettings(JsonObject defaults, Map<String, JsonObject> overrides) {
    this.defaults = defaults;
    this.overrides = Map.copyOf(overrides);
    // Build every style up front so invalid values are rejected here.
    for (WeaponTrailProfile profile : WeaponTrailProfile.values()) {
      profile.style().override(defaults);
    }
    // Item styles are resolved and cached here, so a bad item override throws before the instance
    // is returned.
    overrides.forEach((item, json) -> style(item, WeaponTrailProfile.forItemId(item)));
  }

  public SwordTrailSettings withLayer(String source) {
    JsonObject json = JsonParser.parseString(source).getAsJsonObject();
    JsonObject nextDefaults = defaults.deepCopy();
    if (json.has("defaults")) merge(nextDefaults, json.getAsJsonObject("defaults"));
    var nextItems = new HashMap<>(overrides);
    if (json.has("items")) {
      json.getAsJsonObject("items").entrySet().forEach(entry -> {
        // IDs must be lowercase namespace:path, e.g. minecraft:iron_sword passes while
        // Minecraft:Sword fails; a throw aborts the whole layer.
        if (!entry.getKey().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
          throw new IllegalArgumentException("Invalid item ID: " + entry.getKey());
        }
        JsonObject value = nextItems.getOrDefault(entry.getKey(), new JsonObject()).deepCopy();
        merge(value, entry.getValue().getAsJsonObject());
        nextItems.put(entry.getKey(), value);
      });
    }
    return new SwordTrailSettings(nextDefaults, nextItems);
  }

  /**
   * Shallow merge: each top-level key replaces the target's value whole, so a layer giving base
   * replaces all three coordinates.
   */
  private static void merge(JsonObject target, JsonObject patch) {
    patch.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue().deepCopy()));
  }

  public SwordTrailStyle style(String item) {
    return style(item, WeaponTrailProfile.forItemId(item));
  }

  public SwordTrailStyle style(String item, WeaponTrailProfile profile) {
    return styles.computeIfAbsent(new StyleKey(item, profile), key -> {
      // Precedence is profile style, then defaults, then the item's override, each replacing only
      // keys it sets.
      SwordTrailStyle result = profile.style().override(defaults);
      JsonObject override = overrides.get(item);
      return override == null ? result : result.override(override);
    });
  }

  private record StyleKey(String item, WeaponTrailProfile profile) {
    public WeaponTrailProfile profile() {
      return profile;
    }
  }

}
