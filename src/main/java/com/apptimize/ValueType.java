/*
 * The kinds a VariantValue carries; ExperimentStore.storeValue maps String, Integer, Double and
 * Boolean onto them.
 */
package com.apptimize;

public enum ValueType
{
    STRING,
    INTEGER,
    DOUBLE,
    BOOLEAN
}
