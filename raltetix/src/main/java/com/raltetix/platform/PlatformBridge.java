/*
 * Declares the loader name and the networking and config registration hooks that a loader
 * implementation supplies.
 */
package com.raltetix.platform;

/** Loader-specific services. */
public interface PlatformBridge {
    String loaderName();

    void registerNetworking();

    void registerConfig();
}
