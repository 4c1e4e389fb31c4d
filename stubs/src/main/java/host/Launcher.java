// Host part: the program's start. It starts the game with the mod (Host) and reads host events
// from standard input, one a line, until "quit" or the end of the input. The flag --neoforge
// starts the mod as NeoForge does (NeoForgeHost) instead of as Fabric does.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            if (!arg.equals("--neoforge")) {
                System.err.println("usage: host.Launcher [--neoforge]");
                System.exit(2);
            }
            System.setProperty("host.loader", "neoforge");
        }
        Host host = Host.instance();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            Host.print("> " + line);
            host.handle(line);
            if (line.trim().equals("quit")) {
                break;
            }
        }
    }
}
