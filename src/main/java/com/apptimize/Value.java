/*
 * Immutable holder of one value of any type, returned by get.
 */
package com.apptimize;

public class Value<T>
{
    private final T value;

    public Value(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
