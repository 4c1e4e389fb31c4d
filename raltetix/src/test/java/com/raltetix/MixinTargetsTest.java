/*
 * Checks that every mixin listed in the two mixin config files can be applied to its game class.
 * Each config entry becomes a mixin class name, and that class's bytes are scanned for the targets
 * in its @Mixin annotation. Each target found on the classpath is then loaded and initialized, so
 * a load that throws fails the test and names the mixin and target.
 */
package com.raltetix;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Every mixin of both configs is applied to its game class: loading the class fails loudly otherwise. */
class MixinTargetsTest {
    @Test
    void everyMixinAppliesToItsTarget() throws IOException {
        // The host is started before the loads below, which also run each target's static
        // initializer because of the true argument.
        HostSupport.host();
        for (String config : List.of("vivid_move.mixins.json", "vivid_move.client.mixins.json")) {
            JsonObject json = read(config);
            // Entries are names relative to this package, joined as pkg + "." + entry.
            String pkg = json.get("package").getAsString();
            // A config may hold either array or both; an absent one is skipped instead of failing.
            for (String list : List.of("mixins", "client")) {
                if (!json.has(list)) {
                    continue;
                }
                for (JsonElement mixin : json.getAsJsonArray(list)) {
                    for (String target : targets(pkg + "." + mixin.getAsString())) {
                        // A @Pseudo mixin's target may be absent (another mod's class): it is then skipped, as in the game.
                        if (ClassLoader.getSystemResource(target.replace('.', '/') + ".class") != null) {
                            assertDoesNotThrow(() -> Class.forName(target, true, ClassLoader.getSystemClassLoader()),
                                    mixin.getAsString() + " on " + target);
                        }
                    }
                }
            }
        }
    }

    private static JsonObject read(String resource) throws IOException {
        try (InputStream stream = ClassLoader.getSystemResourceAsStream(resource)) {
            // A JSON object is required at the top level; getAsJsonObject throws for anything
            // else.
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The classes named by the mixin's annotation (a mixin class may not be loaded, so its bytes are read). */
    private static List<String> targets(String mixin) throws IOException {
        List<String> targets = new ArrayList<>();
        try (InputStream stream = ClassLoader.getSystemResourceAsStream(mixin.replace('.', '/') + ".class")) {
            // SKIP_CODE: only class-level annotations are needed, so method bodies are not parsed.
            new ClassReader(stream).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // Other annotations return null, which tells ASM not to visit their values.
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            // Both array attributes land here: value holds class literals and
                            // targets holds strings. Class literals arrive as Type, and strings
                            // may use slashes, so both end up as dotted names.
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    targets.add(value instanceof Type type ? type.getClassName() : ((String) value).replace('/', '.'));
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }
}
