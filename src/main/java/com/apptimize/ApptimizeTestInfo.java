/*
 * Read-only view of a test's name; TestInfo returns the name it was built with.
 */
package com.apptimize;

public interface ApptimizeTestInfo
{
    String getTestName();
}
