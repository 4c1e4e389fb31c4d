/*
 * Keeps one server-side boolean toggle in an AutoConfig holder that is registered on first use and
 * saved as JSON through the Gson serializer. load() re-reads the file if the holder already
 * existed, then saves it back. The setter changes the value in memory and saves it right away.
 * Every public method is synchronized on the class, so the holder is created only once.
 */
package com.raltetix.universal.neoforge.config;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

public final class RalteTixServerConfig {
    private static ConfigHolder<Data> configHolder;

    private RalteTixServerConfig() {
    }

    public static synchronized void load() {
        // A new registration already reads the file itself, so the explicit reload is needed only
        // when the holder existed before this call.
        boolean created = configHolder == null;
        ConfigHolder<Data> holder = holder();
        if (!created) holder.load();
        // Saving after the load writes the file back with current values, including the default
        // for any field the file lacked.
        holder.save();
    }

    public static synchronized boolean specialCombatEnabled() {
        return holder().getConfig().specialCombatEnabled;
    }

    public static synchronized void setSpecialCombatEnabled(boolean enabled) {
        holder().getConfig().specialCombatEnabled = enabled;
        holder().save();
    }

    /**
     * Not synchronized itself; it is only called from the synchronized public methods, which keeps
     * registration to a single call.
     */
    private static ConfigHolder<Data> holder() {
        if (configHolder == null) {
            configHolder = AutoConfig.register(Data.class, GsonConfigSerializer::new);
        }
        return configHolder;
    }

    @Config(name = "vivid_move-server")
    public static final class Data implements ConfigData {
        public boolean specialCombatEnabled = true;
    }
}
