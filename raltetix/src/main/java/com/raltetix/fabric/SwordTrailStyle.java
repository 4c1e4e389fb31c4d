/*
 * Describes one trail's appearance as an immutable record, starting from DEFAULT. override returns
 * a new style in which each key present in the JSON replaces the matching field, while absent keys
 * keep the current value. Every supplied value is checked, and bad input throws
 * IllegalArgumentException.
 */
package com.raltetix.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public record SwordTrailStyle(boolean enabled, Integer color, float alpha, float lifetimeTicks,
    boolean fade, Point base, Point tip, UV sampleUV) {
  public static final SwordTrailStyle DEFAULT = new SwordTrailStyle(true, null, 1F, 4F, true,
      new Point(0.375F, 0.375F, 0.5F), new Point(0.9375F, 0.9375F, 0.5F),
      new UV(0.75F, 0.25F));

  public SwordTrailStyle override(JsonObject json) {
    Integer rgb = color;
    if (json.has("color")) {
      String value = json.get("color").getAsString();
      // The string edge stores a null color, and a hex string is parsed as RGB, so #FF8000 becomes
      // 16744448.
      if (value.equals("edge")) rgb = null;
      else if (value.matches("#[0-9a-fA-F]{6}"))
        rgb = Integer.parseInt(value.substring(1), 16);
      else throw new IllegalArgumentException("color must be edge or #RRGGBB");
    }
    Point nextBase = point(json, "base", base);
    Point nextTip = point(json, "tip", tip);
    // This is checked after both keys are applied, so a tip set equal to an unchanged base also
    // fails.
    if (nextBase.equals(nextTip)) throw new IllegalArgumentException("base and tip must differ");
    UV uv = sampleUV;
    if (json.has("sample_uv")) {
      JsonArray values = json.getAsJsonArray("sample_uv");
      if (values.size() != 2) throw new IllegalArgumentException("sample_uv must contain two values");
      uv = new UV(range(values.get(0).getAsFloat(), 0F, 1F), range(values.get(1).getAsFloat(), 0F, 1F));
    }
    return new SwordTrailStyle(bool(json, "enabled", enabled), rgb,
        number(json, "alpha", alpha, 0F, 1F), number(json, "lifetime_ticks", lifetimeTicks, 0.1F, 20F),
        bool(json, "fade", fade), nextBase, nextTip, uv);
  }

  private static Point point(JsonObject json, String key, Point fallback) {
    if (!json.has(key)) return fallback;
    JsonArray values = json.getAsJsonArray(key);
    if (values.size() != 3) throw new IllegalArgumentException(key + " must contain three values");
    // Each coordinate must lie between -16 and 16.
    return new Point(range(values.get(0).getAsFloat(), -16F, 16F),
        range(values.get(1).getAsFloat(), -16F, 16F), range(values.get(2).getAsFloat(), -16F, 16F));
  }

  private static boolean bool(JsonObject json, String key, boolean fallback) {
    if (!json.has(key)) return fallback;
    // Only a JSON boolean is accepted, so the string "true" or the number 1 throws.
    if (json.get(key).isJsonPrimitive() && json.getAsJsonPrimitive(key).isBoolean()) return json.get(key).getAsBoolean();
    throw new IllegalArgumentException(key + " must be a boolean");
  }

  private static float number(JsonObject json, String key, float fallback, float min, float max) {
    return json.has(key) ? range(json.get(key).getAsFloat(), min, max) : fallback;
  }

  private static float range(float value, float min, float max) {
    // The isFinite test is needed because NaN fails every comparison and would otherwise pass; a
    // lifetime_ticks of 25 exceeds its limit of 20 and throws.
    if (!Float.isFinite(value) || value < min || value > max) {
      throw new IllegalArgumentException("Expected a finite value between " + min + " and " + max);
    }
    return value;
  }

  public record Point(float x, float y, float z) {}

  public record UV(float u, float v) {}
}
