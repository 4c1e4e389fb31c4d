/*
 * Finds the body, head, arm and leg parts of any model object by reflection. Every non-static
 * ModelPart field of the model's class and its superclasses is read, and each part and its
 * children are walked and recorded under normalized names, with the first part recorded for a name
 * keeping it. Each role is then chosen from an ordered alias list, and results are cached per
 * model instance.
 */
package com.raltetix.fabric;

import com.raltetix.fabric.mixin.ModelPartChildrenAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

public final class ModelPartRoleResolver {
    /**
     * Weak keys let an entry go once its model is unreachable; computeIfAbsent on this
     * synchronized wrapper runs scan while holding the map lock.
     */
    private static final Map<Object, Parts> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private ModelPartRoleResolver() {
    }

    public static Parts resolve(Object model) {
        return CACHE.computeIfAbsent(model, ModelPartRoleResolver::scan);
    }

    private static Parts scan(Object model) {
        Map<String, ModelPart> named = new LinkedHashMap<>();
        Set<ModelPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // The walk starts at the runtime class, so subclass fields are recorded before inherited
        // ones and win name clashes.
        for (Class<?> type = model.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType()) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // A field that cannot be made accessible or read is skipped silently, which can
                // leave roles null.
                try {
                    field.setAccessible(true);
                    ModelPart part = (ModelPart) field.get(model);
                    if (part != null) {
                        collect(field.getName(), part, named, visited);
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                }
            }
        }
        return new Parts(
                find(named, "body", "torso", "chest", "upper_body"),
                find(named, "head", "neck", "skull"),
                find(named, "left_arm", "leftarm", "arm_left", "left_front_leg", "front_left_leg", "left_hand"),
                find(named, "right_arm", "rightarm", "arm_right", "right_front_leg", "front_right_leg", "right_hand"),
                find(
                        named,
                        "left_leg",
                        "leftleg",
                        "leg_left",
                        "left_hind_leg",
                        "hind_left_leg",
                        "left_back_leg"),
                find(
                        named,
                        "right_leg",
                        "rightleg",
                        "leg_right",
                        "right_hind_leg",
                        "hind_right_leg",
                        "right_back_leg"));
    }

    /**
     * The name is recorded before the visited check, so a part reached under a second name still
     * gets that name, but its children are walked only once; the identity set also stops cycles.
     */
    private static void collect(String name, ModelPart part, Map<String, ModelPart> named, Set<ModelPart> visited) {
        named.putIfAbsent(normalize(name), part);
        if (!visited.add(part)) {
            return;
        }
        try {
            Map<String, ModelPart> children = ((ModelPartChildrenAccessor) (Object) part).ralteTix$getChildren();
            for (Map.Entry<String, ModelPart> entry : children.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                collect(entry.getKey(), entry.getValue(), named, visited);
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Exact matches are tried first, in alias order; otherwise the first recorded name, in
     * insertion order, that ends with an alias or contains it wrapped in underscores wins. A child
     * named upper_left_arm fills leftArm when no exact left_arm exists, and no match gives null.
     */
    private static ModelPart find(Map<String, ModelPart> named, String... aliases) {
        for (String alias : aliases) {
            ModelPart exact = named.get(alias);
            if (exact != null) {
                return exact;
            }
        }
        for (Map.Entry<String, ModelPart> entry : named.entrySet()) {
            for (String alias : aliases) {
                if (entry.getKey().endsWith(alias) || entry.getKey().contains("_" + alias + "_")) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Splits lower-to-upper case boundaries and dashes into underscores: leftArm becomes left_arm,
     * and Right-Leg becomes right_leg.
     */
    private static String normalize(String value) {
        return value.replaceAll("([a-z])([A-Z])", "$1_$2").replace('-', '_').toLowerCase(Locale.ROOT);
    }

    public record Parts(
            ModelPart body,
            ModelPart head,
            ModelPart leftArm,
            ModelPart rightArm,
            ModelPart leftLeg,
            ModelPart rightLeg) {
        /**
         * True when at least one role was found.
         */
        public boolean hasDetail() {
            return this.body != null
                    || this.head != null
                    || this.leftArm != null
                    || this.rightArm != null
                    || this.leftLeg != null
                    || this.rightLeg != null;
        }
    }
}
