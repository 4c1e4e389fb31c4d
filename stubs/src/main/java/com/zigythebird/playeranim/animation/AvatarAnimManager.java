// Stand-in for the player animation library's per-player animation stack: the player's layers
// (one per registered controller id) ordered by priority, lowest first. Each active layer writes
// over the pose left by the ones below it.
package com.zigythebird.playeranim.animation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import it.unimi.dsi.fastutil.Pair;
import net.minecraft.resources.Identifier;

public class AvatarAnimManager implements IAnimation {
    /** One layer: the id it was registered under, its priority and the animation that plays on it. */
    public record Layer(Identifier id, int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    /** Adds a layer; layers of equal priority keep the order they were added in. */
    public void addAnimLayer(Identifier id, int priority, IAnimation animation) {
        this.layers.add(new Layer(id, priority, animation));
        this.layers.sort(Comparator.comparingInt(Layer::priority));
    }

    /** The layer registered under that id, or null. */
    public IAnimation getLayer(Identifier id) {
        for (Layer layer : this.layers) {
            if (layer.id().equals(id)) {
                return layer.animation();
            }
        }
        return null;
    }

    /** The layers by priority, lowest first, with their ids. */
    public List<Layer> layers() {
        return List.copyOf(this.layers);
    }

    /** Priority and animation of each layer, lowest priority first. */
    public List<Pair<Integer, IAnimation>> getLayers() {
        List<Pair<Integer, IAnimation>> pairs = new ArrayList<>();
        for (Layer layer : this.layers) {
            pairs.add(Pair.of(layer.priority(), layer.animation()));
        }
        return pairs;
    }

    @Override
    public boolean isActive() {
        for (Layer layer : this.layers) {
            if (layer.animation().isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        for (Layer layer : List.copyOf(this.layers)) {
            layer.animation().tick();
        }
    }

    /**
     * Each active layer, lowest priority first, poses a copy of the bone as the layers below left
     * it; its result replaces the bone's values unless the layer switched the copy off (a switched
     * off position or rotation keeps the value from below).
     */
    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        for (Layer layer : this.layers) {
            if (!layer.animation().isActive()) {
                continue;
            }
            AdvancedPlayerAnimBone work = new AdvancedPlayerAnimBone(bone.getName());
            work.position.set(bone.position);
            work.rotation.set(bone.rotation);
            work.scale.set(bone.scale);
            work.bend = bone.bend;
            layer.animation().get3DTransform(work);
            if (!work.isEnabled()) {
                continue;
            }
            if (work.isPositionEnabled()) {
                bone.position.set(work.position);
            }
            if (work.isRotEnabled()) {
                bone.rotation.set(work.rotation);
            }
            bone.scale.set(work.scale);
            bone.bend = work.bend;
        }
    }
}
