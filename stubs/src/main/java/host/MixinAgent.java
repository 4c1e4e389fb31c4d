// Stand-in for the mod loader's mixin bootstrap: a Java agent that starts the real Mixin library with the
// configs named in fabric.mod.json (in NeoForge mode: in META-INF/neoforge.mods.toml) and applies them to
// every class the application class loaders define.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {
    private static final Logger LOG = Logger.getLogger(MixinAgent.class.getName());
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
        "host/MixinAgent", "host/MixinService", "host/GlobalProperties", "host/ModsToml",
    };

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation inst) throws IOException {
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        if (neoForgeMode()) {
            addConfigsFromModsToml();
        } else {
            addConfigsFromModJson();
        }
        MixinService service = (MixinService) org.spongepowered.asm.service.MixinService.getService();
        service.moveToPhase(MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        inst.addTransformer(new MixinAgent(service.createTransformer()));
    }

    /**
     * NeoForge mode: the launcher's --neoforge flag on the java command line (read here, before the
     * launcher's main runs) or the system property host.loader=neoforge (as the tests' fork sets it).
     */
    public static boolean neoForgeMode() {
        return "neoforge".equals(System.getProperty("host.loader"))
                || java.util.Arrays.asList(System.getProperty("sun.java.command", "").split(" ")).contains("--neoforge");
    }

    /** Adds the config of each [[mixins]] table of neoforge.mods.toml. */
    private static void addConfigsFromModsToml() {
        ModsToml toml = ModsToml.read();
        if (toml == null) {
            return;
        }
        for (var mixins : toml.tables("mixins")) {
            Mixins.addConfiguration(mixins.get("config"));
        }
    }

    /** Adds the configs of fabric.mod.json's "mixins" array, skipping those meant only for a dedicated server. */
    private static void addConfigsFromModJson() throws IOException {
        try (InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                return;
            }
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!mod.has("mixins")) {
                return;
            }
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                if (entry.isJsonPrimitive()) {
                    Mixins.addConfiguration(entry.getAsString());
                    continue;
                }
                JsonObject object = entry.getAsJsonObject();
                String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                if (!environment.equals("server")) {
                    Mixins.addConfiguration(object.get("config").getAsString());
                }
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null) {
            return null;
        }
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return null;
            }
        }
        try {
            byte[] result = transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), className.replace('/', '.'), bytes);
            return result == bytes ? null : result;
        } catch (Throwable failure) {
            // The JVM would swallow this and load the unpatched class; hand back a class that cannot initialise instead.
            LOG.log(Level.SEVERE, "Mixin failed on " + className, failure);
            return failingClass(bytes, "Mixin failed on " + className.replace('/', '.') + ": " + describe(failure));
        }
    }

    /** The failure and its causes on one line (the full trace goes to the log). */
    private static String describe(Throwable failure) {
        StringBuilder text = new StringBuilder(failure.toString());
        for (Throwable cause = failure.getCause(); cause != null && text.length() < 8000; cause = cause.getCause()) {
            text.append(" <- caused by ").append(cause);
        }
        return text.length() > 8000 ? text.substring(0, 8000) + "..." : text.toString();
    }

    /** The class with the same name, flags, superclass and interfaces, whose static initialiser throws an Error. */
    private static byte[] failingClass(byte[] original, String message) {
        ClassReader reader = new ClassReader(original);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V21, reader.getAccess(), reader.getClassName(), null, reader.getSuperName(), reader.getInterfaces());
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
        init.visitCode();
        init.visitTypeInsn(Opcodes.NEW, "java/lang/Error");
        init.visitInsn(Opcodes.DUP);
        init.visitLdcInsn(message);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Error", "<init>", "(Ljava/lang/String;)V", false);
        init.visitInsn(Opcodes.ATHROW);
        init.visitMaxs(0, 0);
        init.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }
}
