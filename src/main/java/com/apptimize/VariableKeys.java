/*
 * Static readers of an ApptimizeVar's fields for package code; getNestedType gives null for
 * variables made by createInteger.
 */
package com.apptimize;

final class VariableKeys
{
    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static ValueType getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }
}
