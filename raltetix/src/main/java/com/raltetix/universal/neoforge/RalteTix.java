/*
 * Holds the mod identifier, which also serves as the particle registry namespace, and a shared
 * logger; the class cannot be instantiated.
 */
package com.raltetix.universal.neoforge;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class RalteTix {
    public static final String MOD_ID = "vivid_move";
    public static final Logger LOGGER = LogUtils.getLogger();

    private RalteTix() {
    }

    public static void init() {
    }
}
