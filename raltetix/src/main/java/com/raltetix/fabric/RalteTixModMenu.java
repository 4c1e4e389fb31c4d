package com.raltetix.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Mod Menu hook. The config button opens RalteTixClientConfig.screen.
 */
public final class RalteTixModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return RalteTixClientConfig::screen;
    }
}
