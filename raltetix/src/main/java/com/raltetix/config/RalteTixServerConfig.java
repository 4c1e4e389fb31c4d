/*
 * Keeps one lazily registered AutoConfig holder for a single server-side flag. Every public method
 * is synchronized on the class, so registration happens only once. load() creates the holder on
 * first use and rereads the file on later calls, then saves either way. The setter writes each
 * change straight back to disk.
 */
package com.raltetix.config;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

/** Small server-side file configuration. */
public final class RalteTixServerConfig {
    private static ConfigHolder<Data> configHolder;

    private RalteTixServerConfig() {
    }

    public static synchronized void load() {
        boolean alreadyLoaded = configHolder != null;
        ConfigHolder<Data> holder = holder();
        // On the first call, register has just read the file, so only later calls need an explicit
        // reload; the save that follows writes the current values back out.
        if (alreadyLoaded) {
            holder.load();
        }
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
     * Has no lock of its own; all three callers above are synchronized, which keeps the null check
     * and the register call from racing.
     */
    private static ConfigHolder<Data> holder() {
        if (configHolder == null) {
            configHolder = AutoConfig.register(Data.class, GsonConfigSerializer::new);
        }
        return configHolder;
    }

    /**
     * The name selects the config file AutoConfig reads and writes; the field initializer is the
     * value used when the file has none.
     */
    @Config(name = "vivid_move-server")
    public static final class Data implements ConfigData {
        public boolean specialCombatEnabled = true;
    }
}
