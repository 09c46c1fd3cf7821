/*
 * Owns one Runnable and the x state of its runs. e marks the state started and runs the work, s
 * reruns the work only while the state is started, and d turns a throw into the failed state. k
 * schedules a later e on the main thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

// Runs one piece of work and keeps its state (x).
class iD {
    private static final String c = iD.class.getSimpleName();
    final Runnable a;
    x h = x.a;
    final k b = new k();

    iD(Runnable a) {
        this.a = a;
    }

    // runs the work; a throw leaves the state failed
    void d() {
        try {
            this.a.run();
        } catch (RuntimeException ex) {
            this.h = x.f;
            Logger.error(c, "work failed", ex);
        }
    }

    synchronized void e() {
        this.h = x.b;
        d();
    }

    synchronized void s() {
        if (this.h == x.b) {
            d();
        }
    }

    boolean a(ApptimizeOptions.LogLevel level, x state, String msg) {
        Log.println(level.priority, c, msg);
        return this.h == state;
    }

    // the timer
    class k {
        void c(long seconds) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Calls e on the outer iD, so a delayed run also resets the state to started;
                    // 5 seconds becomes 5000 ms.
                    e();
                }
            }, seconds * 1000);
        }
    }
}
