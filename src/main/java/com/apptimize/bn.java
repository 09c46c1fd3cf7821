/*
 * A tagged tree node: a compares tags by identity, and d returns the children array itself.
 */
package com.apptimize;

class bn {
    private final w a;
    private final bn[] b;

    bn(w a, bn... b) {
        this.a = a;
        this.b = b;
    }

    bn[] d() {
        return this.b;
    }

    boolean a(w tag) {
        return this.a == tag;
    }
}
