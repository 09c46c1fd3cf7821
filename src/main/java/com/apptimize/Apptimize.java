/*
 * Starts the library and keeps the running manager in static fields the package shares. setup
 * holds lock e while it wraps two steps in an iD: building the ExperimentManager and starting the
 * method hooks. It runs that iD at once on the calling thread, and a then reads whatever manager
 * that work left.
 */
package com.apptimize;

import android.content.Context;

// The facade: setup starts the library; the short names are what the internal callbacks use.
public class Apptimize
{
    // the lock
    static final Object e = new Object();
    // the config every manager gets
    static final Config p = new Config(new ConfigBuilder().build());
    // runs setup's work: null until setup
    static iD r;
    // the state in which r's work failed
    static final x t = x.f;

    static ExperimentManager manager;

    public interface OnExperimentRunListener
    {
        void onExperimentRun(String key);
    }

    public static ExperimentManager setup(final Context context, final String appKey, final ApptimizeOptions options) {
        synchronized (e) {
            r = new iD(new Runnable() {
                @Override
                public void run() {
                    // One SessionState backs both the manager's resolver and the first Provider,
                    // while the second Provider gets a separate one.
                    SessionState resolver = new SessionState();
                    manager = new ExperimentManager(new ExperimentStore(), resolver, p, context, appKey,
                            new Provider(resolver), new Provider(new SessionState()), options);
                    MethodHooks.initialize(context, p);
                    MethodHooks.start(p, context);
                }
            });
            // A RuntimeException in the work only marks r failed, so setup returns the earlier
            // manager, which is null on a first setup.
            r.e();
            return manager;
        }
    }

    // the variable's value from the set-up manager, or null before setup
    static <T> T a(ApptimizeVar<T> var, ApptimizeOptions options) {
        ExperimentManager current = manager;
        return current == null ? null : current.getVariable(var);
    }
}
