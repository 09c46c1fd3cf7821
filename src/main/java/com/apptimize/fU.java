/*
 * An interface of two void methods, a and b, neither taking arguments.
 */
package com.apptimize;

interface fU {
    void a();

    void b();
}
