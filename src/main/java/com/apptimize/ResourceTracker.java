/*
 * Logs the device's ABI list as a warning through the config's logger.
 */
package com.apptimize;

final class ResourceTracker
{
    static void track(Config config) {
        config.getLogger().log(MethodHooks.logTag, "native library load attempt", LoadConditions.describeSupport());
    }
}
