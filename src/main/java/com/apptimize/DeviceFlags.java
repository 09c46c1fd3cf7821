/*
 * Static, so one flag holds for the whole process; it starts false.
 */
package com.apptimize;

final class DeviceFlags
{
    // set on devices where method hooking must not be attempted
    static boolean hookingBlocked;
}
