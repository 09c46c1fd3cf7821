/*
 * Copies the entry map at construction, so later changes to the caller's map don't show; an absent
 * key gives null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class Snapshot
{
    private final Map<String, Value<?>> entries;

    public Snapshot(Map<String, Value<?>> entries) {
        this.entries = new HashMap<String, Value<?>>(entries);
    }

    public Value<?> get(String key) {
        return entries.get(key);
    }
}
