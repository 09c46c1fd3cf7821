/*
 * Each Diagnostics call looks up a public static method with the same name and parameter types on
 * loaderClass and invokes it with no receiver. Only a returned Boolean.TRUE counts as true.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Calls the loaded bridge class's static methods by reflection.
class NativeLibraryStatus implements Diagnostics
{
    private final Class<?> loaderClass;
    private final Config config;

    NativeLibraryStatus(Class<?> loaderClass, Config config) {
        this.loaderClass = loaderClass;
        this.config = config;
    }

    @Override
    public void hookMethod(Method method, int argCount, boolean isPubliclyDocumented) {
        call("hookMethod", new Class<?>[] {Method.class, int.class, boolean.class},
                method, argCount, isPubliclyDocumented);
    }

    @Override
    public boolean prepare() {
        return call("prepare", new Class<?>[0]);
    }

    @Override
    public boolean activate() {
        return call("activate", new Class<?>[0]);
    }

    boolean usesAlternateLibraries() {
        return call("usesAlternateLibraries", new Class<?>[0]);
    }

    // a reflection failure is logged and answers false
    private boolean call(String name, Class<?>[] types, Object... args) {
        try {
            // invoke unboxes the autoboxed int and boolean arguments to match the primitive
            // parameter types. A void method returns null, which reads as false.
            return Boolean.TRUE.equals(loaderClass.getMethod(name, types).invoke(null, args));
        } catch (ReflectiveOperationException e) {
            config.getLogger().log(MethodHooks.logTag, name, ExceptionFormatter.format(e));
            return false;
        }
    }
}
