/*
 * Kinds of problem passed to Reporter.report, whose warning text includes the name.
 */
package com.apptimize;

public enum Severity
{
    WRONG_VARIABLE_TYPE,
    VARIABLE_UNAVAILABLE
}
