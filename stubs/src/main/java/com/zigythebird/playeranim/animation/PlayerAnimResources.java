// Stand-in for the player animation library's animation registry: the animations of the client
// packs by id, read from the folder player_animations of each namespace under assets.
//
// File assets/<namespace>/player_animations/<path>.json gives the id <namespace>:<path>. Form:
//
//   {
//     "length": 20,              ticks, a number >= 0 (required)
//     "loop": true,              whether playback wraps at the end (optional, default false)
//     "bones": {                 keyframes by bone name (optional)
//       "right_arm": {
//         "position": [ {"tick": 0, "value": [0, 0, 0]}, ... ],    model pixels
//         "rotation": [ {"tick": 10, "value": [-90, 0, 0], "easing": "ease_in_out_sine"} ],
//         "scale":    [ {"tick": 0, "value": [1, 1, 1]} ]
//       }
//     }
//   }
//
// Each track is optional; rotation values are in degrees; "easing" (optional, default "linear")
// is an EasingType name and shapes the way from the keyframe before. A later pack's file replaces
// an earlier one's; a file that does not follow the form fails the reload.
package com.zigythebird.playeranim.animation;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.joml.Vector3f;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.easing.EasingType;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class PlayerAnimResources {
    private static final String FOLDER = "player_animations";
    private static final String SUFFIX = ".json";
    private static Map<Identifier, Animation> animations = Map.of();

    private PlayerAnimResources() {
    }

    /** The animation loaded under that id, or null. */
    public static Animation getAnimation(Identifier id) {
        return id == null ? null : animations.get(id);
    }

    /** The animations of one namespace, by path, sorted. */
    public static Map<String, Animation> getModAnimations(String namespace) {
        Map<String, Animation> result = new TreeMap<>();
        animations.forEach((id, animation) -> {
            if (id.getNamespace().equals(namespace)) {
                result.put(id.getPath(), animation);
            }
        });
        return Collections.unmodifiableMap(result);
    }

    /** Reads every animation of the packs again; the old set stays until all are read. */
    public static void reload(ResourceManager manager) {
        Map<Identifier, Animation> loaded = new HashMap<>();
        Map<Identifier, Resource> files = manager.listResources(FOLDER, file -> file.getPath().endsWith(SUFFIX));
        files.forEach((file, resource) -> {
            String path = file.getPath().substring(FOLDER.length() + 1, file.getPath().length() - SUFFIX.length());
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
            try (Reader reader = resource.openAsReader()) {
                loaded.put(id, parse(id, JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot read player animation " + file, exception);
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("Bad player animation " + file + ": " + exception.getMessage(), exception);
            }
        });
        animations = Map.copyOf(loaded);
    }

    private static Animation parse(Identifier id, JsonObject json) {
        if (!json.has("length")) {
            throw new IllegalArgumentException("no length");
        }
        float length = json.get("length").getAsFloat();
        if (!(length >= 0.0F)) {
            throw new IllegalArgumentException("length " + length + " is below 0");
        }
        boolean loop = json.has("loop") && json.get("loop").getAsBoolean();
        Map<String, Animation.BoneTracks> bones = new LinkedHashMap<>();
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> bone : json.getAsJsonObject("bones").entrySet()) {
                JsonObject tracks = bone.getValue().getAsJsonObject();
                bones.put(bone.getKey(), new Animation.BoneTracks(
                        track(tracks, "position", 1.0F),
                        track(tracks, "rotation", (float) Math.toRadians(1.0)),
                        track(tracks, "scale", 1.0F)));
            }
        }
        return new Animation(id.toString(), length, loop, Map.copyOf(bones));
    }

    private static List<Animation.Keyframe> track(JsonObject tracks, String name, float unit) {
        if (!tracks.has(name)) {
            return List.of();
        }
        List<Animation.Keyframe> keyframes = new ArrayList<>();
        for (JsonElement element : tracks.getAsJsonArray(name)) {
            JsonObject keyframe = element.getAsJsonObject();
            JsonArray value = keyframe.getAsJsonArray("value");
            if (!keyframe.has("tick")) {
                throw new IllegalArgumentException(name + " keyframe needs a tick");
            }
            if (value == null || value.size() != 3) {
                throw new IllegalArgumentException(name + " keyframe needs a value of 3 numbers");
            }
            EasingType easing = keyframe.has("easing")
                    ? EasingType.valueOf(keyframe.get("easing").getAsString().toUpperCase(Locale.ROOT))
                    : EasingType.LINEAR;
            keyframes.add(new Animation.Keyframe(keyframe.get("tick").getAsFloat(),
                    new Vector3f(value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat()).mul(unit),
                    easing));
        }
        keyframes.sort(Comparator.comparingDouble(Animation.Keyframe::tick));
        return List.copyOf(keyframes);
    }
}
