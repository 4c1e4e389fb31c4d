/*
 * Reflectively walks each non-static ModelPart field of a model object, including superclass
 * fields, and recursively its child parts, recording each part under a normalized name. It then
 * picks six roles from alias lists. Results are cached per model object in a synchronized weak
 * map. A model is scanned once while its key is held, and later changes to its parts are not seen.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.fabric.mixin.ModelPartChildrenAccessor;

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

/**
 * Finds model-part groups without knowing each model's field names.
 *
 * <p>Humanoid body/head/arm/leg aliases and quadruped front/back leg aliases are matched. The
 * resolver scans the model instance's ModelPart fields and their children recursively rather than
 * trusting a fixed renderer list.
 */
public final class ModelPartRoleResolver {
    private static final Map<Object, Parts> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private ModelPartRoleResolver() {
    }

    public static Parts resolve(Object model) {
        // The synchronized map holds its lock for the whole scan, so concurrent first lookups
        // wait. scan never returns null, so every call yields a Parts.
        return CACHE.computeIfAbsent(model, ModelPartRoleResolver::scan);
    }

    private static Parts scan(Object model) {
        Map<String, ModelPart> discovered = new LinkedHashMap<>();
        Set<ModelPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // Subclass fields are visited before superclass fields. Because collect uses putIfAbsent,
        // the first part found under a name keeps it, and the order also decides which entry the
        // fuzzy match in find reaches first.
        for (Class<?> current = model.getClass();
             current != null;
             current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType())
                        || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    // setAccessible can throw a RuntimeException when access is refused. The catch
                    // below then skips just that field.
                    field.setAccessible(true);
                    ModelPart part = (ModelPart) field.get(model);
                    if (part != null) {
                        collect(field.getName(), part, discovered, visited);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Skip fields that cannot be read.
                }
            }
        }

        return new Parts(
                find(discovered, "body", "torso", "chest", "upper_body"),
                find(discovered, "head", "neck", "skull"),
                find(discovered, "left_arm", "leftarm", "arm_left", "left_front_leg", "front_left_leg", "left_hand"),
                find(discovered, "right_arm", "rightarm", "arm_right", "right_front_leg", "front_right_leg", "right_hand"),
                find(discovered, "left_leg", "leftleg", "leg_left", "left_hind_leg", "hind_left_leg", "left_back_leg"),
                find(discovered, "right_leg", "rightleg", "leg_right", "right_hind_leg", "hind_right_leg", "right_back_leg"));
    }

    private static void collect(String name,
                                ModelPart part,
                                Map<String, ModelPart> discovered,
                                Set<ModelPart> visited) {
        // The name is recorded before the visited check, so a part reached under a second name
        // still gets that name mapped. Its children are walked only once, which also stops cycles
        // from recursing forever.
        discovered.putIfAbsent(normalize(name), part);
        if (!visited.add(part)) {
            return;
        }
        try {
            // The cast to ModelPartChildrenAccessor fails with a RuntimeException if the part
            // lacks it; the catch keeps whatever was found so far.
            Map<String, ModelPart> children = ((ModelPartChildrenAccessor) part)
                    .ralteTix$getChildren();
            for (Map.Entry<String, ModelPart> child : children.entrySet()) {
                if (child.getValue() != null) {
                    collect(child.getKey(), child.getValue(), discovered, visited);
                }
            }
        } catch (RuntimeException ignored) {
            // Keep previously discovered parts.
        }
    }

    /**
     * First looks for an exact key in alias order, then in discovery order for a key that ends
     * with an alias or contains it between underscores. For example, key upper_left_arm ends with
     * left_arm and matches. The ending test needs no separator. Returns null when nothing matches.
     */
    private static ModelPart find(Map<String, ModelPart> discovered, String... aliases) {
        for (String alias : aliases) {
            ModelPart exact = discovered.get(alias);
            if (exact != null) {
                return exact;
            }
        }
        for (Map.Entry<String, ModelPart> entry : discovered.entrySet()) {
            for (String alias : aliases) {
                if (entry.getKey().endsWith(alias) || entry.getKey().contains("_" + alias + "_")) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Splits lower-to-upper camel-case boundaries, turns hyphens into underscores and lowercases.
     * For example, rightFrontLeg becomes right_front_leg, and Front-Leg becomes front_leg.
     */
    private static String normalize(String name) {
        return name.replaceAll("([a-z])([A-Z])", "$1_$2")
                .replace('-', '_')
                .toLowerCase(Locale.ROOT);
    }

    public record Parts(ModelPart body,
                        ModelPart head,
                        ModelPart leftArm,
                        ModelPart rightArm,
                        ModelPart leftLeg,
                        ModelPart rightLeg) {
        /**
         * True when at least one of the six roles was found.
         */
        public boolean hasDetail() {
            return body != null
                    || head != null
                    || leftArm != null
                    || rightArm != null
                    || leftLeg != null
                    || rightLeg != null;
        }
    }
}
