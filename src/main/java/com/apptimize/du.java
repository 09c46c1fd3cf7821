/*
 * A generic interface whose single method a yields a T.
 */
package com.apptimize;

interface du<T> {
    T a();
}
