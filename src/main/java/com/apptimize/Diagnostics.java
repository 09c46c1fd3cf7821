/*
 * NativeLibraryStatus implements it by calling the loaded class's static method of the same name.
 */
package com.apptimize;

import java.lang.reflect.Method;

// The native bridge's calls that MethodHooks makes once the bridge is loaded.
interface Diagnostics
{
    void hookMethod(Method method, int argCount, boolean isPubliclyDocumented);

    boolean prepare();

    boolean activate();
}
