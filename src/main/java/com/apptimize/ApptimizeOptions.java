/*
 * Options passed to setup; each LogLevel carries the android.util.Log priority that iD.a prints
 * at.
 */
package com.apptimize;

import android.util.Log;

public class ApptimizeOptions
{
    public enum LogLevel
    {
        VERBOSE(Log.VERBOSE);

        final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }
}
