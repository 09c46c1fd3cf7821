/*
 * An abstract yes-or-no decision about a bn node.
 */
package com.apptimize;

public abstract class fp {
    public abstract boolean a(bn action);
}
