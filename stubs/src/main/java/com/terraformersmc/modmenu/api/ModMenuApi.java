// Stand-in for Mod Menu's entrypoint interface: a mod hands the mod list its config screen factory.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
