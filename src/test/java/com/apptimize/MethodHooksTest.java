/*
 * Checks MethodHooks where it declines to initialize, along with the iD callbacks and bn matching,
 * on Robolectric's main looper. owner is an iD whose work counts its runs and throws while fail is
 * set. tearDown clears the blocking flag and resumes loading, so these static settings don't reach
 * later tests.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MethodHooksTest
{
    private int runs;
    private boolean fail;

    private final iD owner = new iD(new Runnable() {
        @Override
        public void run() {
            runs++;
            if (fail) {
                throw new IllegalStateException("work failed");
            }
        }
    });

    @After
    public void tearDown() {
        DeviceFlags.hookingBlocked = false;
        MethodHooks.resumeLoading();
    }

    @Test
    public void initializeDeclinesAndRegistrationsDoNothing() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Apptimize.setup(application, "key", new ApptimizeOptions());
        // initialize is expected to decline here and the cache directory to stay empty; list() may
        // return null, which counts as zero.
        assertFalse(MethodHooks.initialize(application, Apptimize.p));
        assertFalse(MethodHooks.isInitialized());
        String[] cached = application.getCacheDir().list();
        assertEquals(0, cached == null ? 0 : cached.length);

        final boolean[] called = {false};
        MethodHook hook = new MethodHook() {
            @Override
            public void onInvoke(Method m, Object object, Object[] args, Object result) {
                called[0] = true;
            }
        };
        Method method = Object.class.getMethod("hashCode");
        MethodHooks.registerListener(method, hook);
        MethodHooks.registerListenerChecked(method, hook);
        MethodHooks.registerIfAbsent(method, hook);
        MethodHooks.addIfAbsent(method, hook);
        MethodHooks.addListenerFor(hook, Object.class, "hashCode");
        MethodHooks.addListenerForHierarchy(String.class, "hashCode", hook);
        // Every registration above is accepted without throwing, yet this dispatch is expected to
        // leave the listener uncalled.
        MethodHooks.dispatch("a", method, 1, new Object[0]);
        assertFalse(called[0]);

        MethodHooks.start(Apptimize.p, application);
        // start after a declined initialize is not expected to count as a failure.
        assertFalse(MethodHooks.hasFailed());
    }

    @Test
    public void blockedHookingRefusesBeforeLoading() {
        final boolean[] preloaded = {false};
        // Records any request for the class loader, so the test can see that initialize asked for
        // none.
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ClassLoader getClassLoader() {
                preloaded[0] = true;
                return super.getClassLoader();
            }
        };
        DeviceFlags.hookingBlocked = true;
        assertFalse(MethodHooks.initialize(context, Apptimize.p));
        assertFalse(preloaded[0]);
    }

    @Test
    public void invoke2HandsBackTheResult() throws Exception {
        Method method = Object.class.getMethod("toString");
        // The given result is expected back unchanged, for a plain receiver and for a View, with
        // loading paused or not, and no load is left active.
        assertEquals("r", MethodHooks.invoke2("a", method, "r"));
        MethodHooks.pauseLoading();
        View view = new View(RuntimeEnvironment.getApplication());
        assertEquals("r", MethodHooks.invoke2(view, method, "r"));
        assertEquals("r", MethodHooks.invoke2("a", method, "r"));
        assertFalse(MethodHooks.hasActiveLoads());
    }

    @Test
    public void fMStartsOrRestartsTheOwner() {
        fM callback = new fM(owner);
        callback.b();
        callback.b();
        // After two callback calls, owner's work has run once and owner is started.
        assertEquals(1, runs);
        assertEquals(x.b, owner.h);

        fail = true;
        owner.e();
        assertEquals(x.f, owner.h);
        fail = false;
        callback.b();
        // runs counts three: one from the first callbacks, one from the failing e, and one after
        // the failure, which leaves owner started again.
        assertEquals(3, runs);
        assertEquals(x.b, owner.h);
    }

    @Test
    public void fMRestartsTheOwnerFiveSecondsLater() {
        new fM(owner).a();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds of main-looper time leave nothing run; the fifth second brings the first
        // run, which leaves owner started.
        assertEquals(0, runs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, runs);
        assertEquals(x.b, owner.h);
    }

    @Test
    public void fNRunsAStartedOwnerWhenTheConditionHolds() {
        e_ holder = new e_();
        new fN(holder, new I(new w(true))).run();
        holder.h = owner;
        new fN(holder, new I(new w(true))).run();
        // Neither call runs owner's work: holder is empty for the first, and owner is still at x.a
        // for the second.
        assertEquals(0, runs);
        owner.e();
        new fN(holder, new I(new w(false))).run();
        // The one run counted here is owner.e's own, so the call with a false w added none; the
        // next call, with true, adds the second run.
        assertEquals(1, runs);
        new fN(holder, new I(new w(true))).run();
        assertEquals(2, runs);
    }

    @Test
    public void fPMatchesTheTagAmongTheContexts() {
        w tag = new w(true);
        w other = new w(true);
        // bn compares tags by identity, so other never matches tag even though both wrap true;
        // here tag appears as a child.
        assertTrue(new fP(tag).a(new bn(other, new bn(other), new bn(tag))));
        // Expected false even though the root carries tag, because its only child is other.
        assertFalse(new fP(tag).a(new bn(tag, new bn(other))));
    }
}
