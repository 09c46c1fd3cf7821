/*
 * Marks that a hooked method has run by setting a shared static flag.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ProbeHook implements MethodHook
{
    @Override
    public void onInvoke(Method m, Object object, Object[] args, Object result) {
        MethodHooks.hooked = true;
    }
}
