/*
 * Holds one w, set at construction, which c returns.
 */
package com.apptimize;

class I {
    final w a;

    I(w a) {
        this.a = a;
    }

    w c() {
        return this.a;
    }
}
