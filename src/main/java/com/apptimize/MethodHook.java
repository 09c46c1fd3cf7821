/*
 * Returns void, so a listener can observe a call but cannot change its result.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A listener called after a hooked method has run.
public interface MethodHook
{
    void onInvoke(Method m, Object object, Object[] args, Object result);
}
