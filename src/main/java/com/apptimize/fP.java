/*
 * Matches an action when any context from its d() list satisfies a against the stored w.
 */
package com.apptimize;

public class fP extends fp {
    private final w a;

    public fP(w a) {
        this.a = a;
    }

    @Override
    public boolean a(bn action) {
        int flags = dM.b;
        for (bn context : action.d()) {
            if (context.a(this.a)) {
                return true;
            }
            // A nonzero dM.b ends the loop after the first context, so only that one is tested.
            if (flags != 0) {
                break;
            }
        }
        return false;
    }
}
