/*
 * a returns its argument unchanged and does nothing else.
 */
package com.apptimize;

// The method that verifyHookSupport hooks and calls to see that hooks fire.
final class HookProbe
{
    static String a(String value) {
        return value;
    }
}
