/*
 * Gathers key-to-Value entries through chained withEntry calls and passes the gathered map to a
 * new Snapshot in build.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class ConfigBuilder
{
    public ConfigBuilder withEntry(String key, Value<?> value)
    {
        // A repeated key replaces the earlier value, so the last withEntry call for a key wins.
        entries.put(key, value);
        return this;
    }

    public Snapshot build()
    {
        return new Snapshot(entries);
    }

    private Map<String, Value<?>> entries = new HashMap<String, Value<?>>();
}
