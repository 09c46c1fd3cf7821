/*
 * Calls s() on the owner's h when env.c().g() is true.
 */
package com.apptimize;

class fN implements Runnable {
    final I env;
    final e_ owner;

    fN(e_ owner, I env) {
        this.owner = owner;
        this.env = env;
    }

    public void run() {
        // The null check covers h being unset when this runs.
        if (this.env.c().g() && this.owner.h != null) {
            this.owner.h.s();
        }
    }
}
