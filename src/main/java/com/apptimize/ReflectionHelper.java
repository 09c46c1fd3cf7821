/*
 * Looks a method up by exact name and parameter types, and fails with NoSuchMethodException naming
 * the starting class.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ReflectionHelper
{
    // the class's own or nearest superclass's method
    static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod also sees non-public methods, and the first hit wins, so a
                // subclass's override shadows its parent's. Interfaces are never searched.
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
