/*
 * Wraps one boolean, fixed at construction, which g returns.
 */
package com.apptimize;

class w {
    final boolean a;

    w(boolean a) {
        this.a = a;
    }

    boolean g() {
        return this.a;
    }
}
