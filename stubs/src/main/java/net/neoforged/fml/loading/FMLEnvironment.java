// Stand-in for NeoForge's loading environment: the host is the game client (single player).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return Dist.CLIENT;
    }
}
