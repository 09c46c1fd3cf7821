/*
 * Bundles the settings Snapshot given at construction with one Reporter and one Logger created per
 * Config; each getter returns the same instance on every call.
 */
package com.apptimize;

public class Config
{
    private final Snapshot settings;
    private final Reporter reporter = new Reporter();
    private final Logger logger = new Logger();

    public Config(Snapshot settings) {
        this.settings = settings;
    }

    public Snapshot getSettings() {
        return settings;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public Logger getLogger() {
        return logger;
    }
}
