/*
 * Every method that reads or writes state locks the store, and the unsynchronized helpers go
 * through a locked one, so each call sees a whole state. storeValue wraps plain Java values into
 * VariantValues before keying them, and getTestInfos later picks out the TestInfo entries among
 * them. record notifies the listeners and appends a numbered event. The map getters hand back
 * copies, so callers never hold the live maps.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Holds the variant values by key, the attribute groups and the record of the runs, in memory.
public class ExperimentStore
{
    private final Map<String, VariantValue> values = new HashMap<String, VariantValue>();
    private final Map<AttributeKey, Map<String, Object>> attributes =
            new EnumMap<AttributeKey, Map<String, Object>>(AttributeKey.class);
    private final Map<Long, Map<String, Object>> eventData = new LinkedHashMap<Long, Map<String, Object>>();
    private final List<Apptimize.OnExperimentRunListener> runListeners =
            new ArrayList<Apptimize.OnExperimentRunListener>();
    /**
     * A random UUID drawn once per store, so it stays fixed for the store's life and differs
     * between stores.
     */
    private final String userId = UUID.randomUUID().toString();
    private long eventCount;

    public synchronized VariantValue get(String key) {
        return values.get(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }

    public synchronized void storeValue(String key, Object value) {
        // A VariantValue, TestInfo included, is kept as it is. A String, Integer, Double or
        // Boolean is wrapped as a non-default value of the matching type. Anything else, such as a
        // Long or null, throws before the map changes.
        VariantValue variantValue;
        if (value instanceof VariantValue) {
            variantValue = (VariantValue) value;
        } else if (value instanceof String) {
            variantValue = new StringValue((String) value, false);
        } else if (value instanceof Integer) {
            variantValue = new VariantValue(ValueType.INTEGER, value, false);
        } else if (value instanceof Double) {
            variantValue = new VariantValue(ValueType.DOUBLE, value, false);
        } else if (value instanceof Boolean) {
            variantValue = new VariantValue(ValueType.BOOLEAN, value, false);
        } else {
            throw new IllegalArgumentException("unsupported value for " + key + ": " + value);
        }
        values.put(key, variantValue);
    }

    public void storeNumber(String key, double number) {
        // The double autoboxes to Double, so 1.5 is stored as a DOUBLE value.
        storeValue(key, number);
    }

    public void setNumber(String key, double number) {
        storeNumber(key, number);
    }

    public synchronized void storeWithType(String key, ValueType type, Map<String, Object> valueObject) {
        // The map becomes the value exactly as given; nothing compares it with type.
        values.put(key, new VariantValue(type, valueObject, false));
    }

    // tells every run listener that key was used, and adds one entry to the event data
    public synchronized void record(String key) {
        // Listeners run under the store lock in the order they were added. If one throws, no event
        // is appended and the count stays unchanged.
        for (Apptimize.OnExperimentRunListener listener : runListeners) {
            listener.onExperimentRun(key);
        }
        // The pre-increment numbers the first event 1 and the second 2, and the LinkedHashMap
        // keeps them in that order.
        eventData.put(++eventCount, Collections.<String, Object>singletonMap("key", key));
    }

    public synchronized void addRunListener(Apptimize.OnExperimentRunListener listener) {
        runListeners.add(listener);
    }

    public synchronized Map<Long, Map<String, Object>> getEventData() {
        // A shallow copy in insertion order; the inner maps are immutable singletons.
        return new LinkedHashMap<Long, Map<String, Object>>(eventData);
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
        for (Map.Entry<String, VariantValue> entry : values.entrySet()) {
            if (entry.getValue() instanceof TestInfo) {
                testInfos.put(entry.getKey(), (TestInfo) entry.getValue());
            }
        }
        return testInfos;
    }

    public void storeAttribute(AttributeKey attrGroup, String key, Object value) {
        storeAttributes(attrGroup, Collections.singletonMap(key, value));
    }

    public synchronized void storeAttributes(AttributeKey attrGroup, Map<String, Object> map) {
        Map<String, Object> group = attributes.get(attrGroup);
        if (group == null) {
            group = new HashMap<String, Object>();
            attributes.put(attrGroup, group);
        }
        // putAll merges into the group: a key stored again is overwritten and other keys stay. The
        // singleton map from storeAttribute is only read.
        group.putAll(map);
    }

    public synchronized void removeAttribute(AttributeKey attrGroup) {
        attributes.remove(attrGroup);
    }

    public synchronized Map<String, Object> getAttributes(AttributeKey attrGroup) {
        Map<String, Object> group = attributes.get(attrGroup);
        // Never null: an absent group gives a new empty map, and a present group is copied.
        return group == null ? new HashMap<String, Object>() : new HashMap<String, Object>(group);
    }

    public String getUserId() {
        return userId;
    }
}
