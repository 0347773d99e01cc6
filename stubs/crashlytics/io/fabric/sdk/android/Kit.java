package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit base class (a crash-reporting or other SDK module).
 */
public abstract class Kit {
}
