// Stand-in for the player animation library's animation: a clip of a length in ticks, looping or
// not, with optional keyframes per bone, as PlayerAnimResources reads it from the packs.
package com.zigythebird.playeranimcore.animation;

import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.easing.EasingType;

/**
 * @param name   the id it was loaded under, "namespace:path"
 * @param length length in ticks
 * @param loop   whether playback wraps around at the end; a clip that does not loop ends there
 * @param bones  keyframe tracks by bone name; a bone without tracks is left as it comes in
 */
public record Animation(String name, float length, boolean loop, Map<String, BoneTracks> bones) {
    /**
     * One bone's tracks, each sorted by tick; an empty track leaves that part of the bone as it
     * comes in. Rotation values are in radians.
     */
    public record BoneTracks(List<Keyframe> position, List<Keyframe> rotation, List<Keyframe> scale) {
    }

    /** A value reached at a tick; the easing shapes the way from the keyframe before it. */
    public record Keyframe(float tick, Vector3f value, EasingType easing) {
    }

    /**
     * Writes this clip's pose at the given animation tick into the bone. A looping clip wraps the
     * tick into 0..length; one that does not loop holds its first and last keyframes outside it.
     */
    public void apply(PlayerAnimBone bone, float animationTick) {
        BoneTracks tracks = this.bones.get(bone.getName());
        if (tracks == null) {
            return;
        }
        float time = animationTick;
        if (this.loop && this.length > 0.0F) {
            time = (time % this.length + this.length) % this.length;
        } else {
            time = Math.clamp(time, 0.0F, Math.max(0.0F, this.length));
        }
        sample(tracks.position(), time, bone.position);
        sample(tracks.rotation(), time, bone.rotation);
        sample(tracks.scale(), time, bone.scale);
    }

    private static void sample(List<Keyframe> track, float time, Vector3f out) {
        if (track.isEmpty()) {
            return;
        }
        Keyframe first = track.getFirst();
        if (time <= first.tick()) {
            out.set(first.value());
            return;
        }
        for (int i = 1; i < track.size(); i++) {
            Keyframe to = track.get(i);
            if (time < to.tick()) {
                Keyframe from = track.get(i - 1);
                float weight = to.easing().apply((time - from.tick()) / (to.tick() - from.tick()));
                from.value().lerp(to.value(), weight, out);
                return;
            }
        }
        out.set(track.getLast().value());
    }
}
