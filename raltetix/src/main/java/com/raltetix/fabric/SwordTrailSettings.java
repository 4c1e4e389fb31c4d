/*
 * Holds trail settings built from layered JSON and hands out per-item SwordTrailStyle values. Each
 * withLayer call copies the current defaults and item overrides, merges a new JSON layer over them
 * and builds a fresh instance, so older instances stay unchanged. A style is resolved as the
 * profile's style, then the defaults, then the item's override, and is cached per item and
 * profile.
 */
package com.raltetix.fabric;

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
    // Apply everything once up front so invalid settings fail here rather than while rendering.
    for (WeaponTrailProfile profile : WeaponTrailProfile.values()) {
      profile.style().override(defaults);
    }
    overrides.forEach((item, json) -> style(item, WeaponTrailProfile.forItemId(item)));
  }

  public SwordTrailSettings withLayer(String source) {
    JsonObject json = JsonParser.parseString(source).getAsJsonObject();
    JsonObject nextDefaults = defaults.deepCopy();
    // Top-level keys replace whole values, so defaults {"alpha":0.5,"fade":false} patched with
    // {"alpha":0.8} become {"alpha":0.8,"fade":false}.
    if (json.has("defaults")) {
      merge(nextDefaults, json.getAsJsonObject("defaults"));
    }
    HashMap<String, JsonObject> nextItems = new HashMap<>(overrides);
    if (json.has("items")) {
      json.getAsJsonObject("items").entrySet().forEach(entry -> {
        if (!entry.getKey().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
          throw new IllegalArgumentException("Invalid item ID: " + entry.getKey());
        }
        // The existing override is deep-copied before merging, so the entry held by this instance
        // is never mutated.
        JsonObject value = nextItems.getOrDefault(entry.getKey(), new JsonObject()).deepCopy();
        merge(value, entry.getValue().getAsJsonObject());
        nextItems.put(entry.getKey(), value);
      });
    }
    return new SwordTrailSettings(nextDefaults, nextItems);
  }

  private static void merge(JsonObject target, JsonObject patch) {
    patch.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue().deepCopy()));
  }

  public SwordTrailStyle style(String item) {
    return style(item, WeaponTrailProfile.forItemId(item));
  }

  /**
   * The first style computed for an item and profile pair is cached and returned by every later
   * call.
   */
  public SwordTrailStyle style(String item, WeaponTrailProfile profile) {
    return styles.computeIfAbsent(new StyleKey(item, profile), key -> {
      SwordTrailStyle result = profile.style().override(defaults);
      JsonObject override = overrides.get(item);
      return override == null ? result : result.override(override);
    });
  }

  private record StyleKey(String item, WeaponTrailProfile profile) {}
}
