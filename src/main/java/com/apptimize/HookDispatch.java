/*
 * Captures a hooked call's receiver, method, result and arguments, so that MethodHooks.dispatch
 * can run later as a Callable. call passes them on in the constructor's order and returns
 * dispatch's result.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

class HookDispatch implements Callable<Object>
{
    private final Object object;
    private final Method m;
    private final Object result;
    private final Object[] args;

    HookDispatch(Object object, Method m, Object result, Object[] args) {
        this.object = object;
        this.m = m;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object call() {
        return MethodHooks.dispatch(object, m, result, args);
    }
}
