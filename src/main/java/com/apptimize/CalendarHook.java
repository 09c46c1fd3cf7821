/*
 * Sets MethodHooks.supported on any call it hears, ignoring the method, arguments and result.
 */
package com.apptimize;

import java.lang.reflect.Method;

class CalendarHook implements MethodHook
{
    @Override
    public void onInvoke(Method m, Object object, Object[] args, Object result) {
        MethodHooks.supported = true;
    }
}
