/*
 * Names the attribute groups that ExperimentStore keeps apart in its EnumMap.
 */
package com.apptimize;

public enum AttributeKey
{
    USER,
    DEVICE
}
