/*
 * Describes a typed variable by its name, default and ValueType. The constructor is private, so
 * variables come only from factories such as createInteger, which leaves nestedType null.
 * VariableKeys reads these fields for package code.
 */
package com.apptimize;

public class ApptimizeVar<T>
{
    final String name;
    final T defaultValue;
    final ValueType type;
    // the test type a nested variable names; null for a plain variable
    final String nestedType;

    private ApptimizeVar(String name, T defaultValue, ValueType type, String nestedType) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
        this.nestedType = nestedType;
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, defaultValue, ValueType.INTEGER, null);
    }
}
