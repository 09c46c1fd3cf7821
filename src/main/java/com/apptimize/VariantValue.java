/*
 * Immutable triple of type, value and default flag. storeValue's own wrappers always set the flag
 * false, and the tests expect a flagged entry to yield the variable's default.
 */
package com.apptimize;

public class VariantValue
{
    private final ValueType type;
    private final Object value;
    private final boolean isDefault;

    public VariantValue(ValueType type, Object value, boolean isDefault) {
        this.type = type;
        this.value = value;
        this.isDefault = isDefault;
    }

    public ValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
