/*
 * Holds the mod id, used as the namespace for the registered particle ids, and a shared logger.
 */
package com.raltetix;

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
