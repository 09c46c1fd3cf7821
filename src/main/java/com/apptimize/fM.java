/*
 * Moves the owner's state h from x.a to x.b and calls d(), or calls e() when h is x.f, all under
 * the owner's lock.
 */
package com.apptimize;

class fM implements fU {
    final iD owner;

    fM(iD owner) {
        this.owner = owner;
    }

    public void b() {
        synchronized (this.owner) {
            if (this.owner.h == x.a) {
                this.owner.h = x.b;
                this.owner.d();
                // With p.i nonzero control falls through to the x.f check, which only matches if
                // d() changed h.
                if (p.i == 0) {
                    return;
                }
            }
            if (this.owner.h == x.f) {
                this.owner.e();
            }
        }
    }

    public void a() {
        this.owner.b.c(5L);
    }
}
