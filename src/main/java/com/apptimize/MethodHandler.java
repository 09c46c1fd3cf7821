/*
 * Unlike MethodHook, it receives no arguments and returns the replacement result.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Gives the result of a hooked method in place of its own.
interface MethodHandler
{
    Object handle(Method m, Object object, Object result);
}
