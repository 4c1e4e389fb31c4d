// Host part: NeoForge's mod metadata, META-INF/neoforge.mods.toml on the class path, read as the
// plain TOML that it is written in: top-level keys, arrays of tables ([[mods]], [[mixins]]) and
// key = "string" lines (other values are kept as written). The mixin agent and NeoForgeHost read it.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ModsToml {
    static final String FILE = "META-INF/neoforge.mods.toml";
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

    private ModsToml() {
    }

    /** The file on the class path; null when there is none. */
    static ModsToml read() {
        URL url = ClassLoader.getSystemResource(FILE);
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return parse(in);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static ModsToml parse(InputStream in) throws IOException {
        ModsToml toml = new ModsToml();
        Map<String, String> table = new LinkedHashMap<>();
        toml.tables.computeIfAbsent("", ignored -> new ArrayList<>()).add(table);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        int number = 0;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            number++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[[") && line.endsWith("]]")) {
                table = new LinkedHashMap<>();
                toml.tables.computeIfAbsent(line.substring(2, line.length() - 2).strip(), ignored -> new ArrayList<>()).add(table);
                continue;
            }
            int equals = line.indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException(FILE + " line " + number + ": expected key = value: " + line);
            }
            String value = line.substring(equals + 1).strip();
            if (value.startsWith("\"")) {
                int end = value.indexOf('"', 1);
                if (end < 0) {
                    throw new IllegalArgumentException(FILE + " line " + number + ": unterminated string: " + line);
                }
                value = value.substring(1, end);
            }
            table.put(line.substring(0, equals).strip(), value);
        }
        return toml;
    }

    /** The tables of an array of tables ([[name]]), in order. */
    List<Map<String, String>> tables(String name) {
        return this.tables.getOrDefault(name, List.of());
    }
}
