/*
 * Logs each reported severity as a warning tagged Reporter, the class's simple name.
 */
package com.apptimize;

public class Reporter
{
    private static final String TAG = Reporter.class.getSimpleName();

    public void report(Severity severity) {
        Logger.warn(TAG, "report: " + severity);
    }
}
