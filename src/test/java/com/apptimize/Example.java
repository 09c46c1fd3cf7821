/*
 * Drives the public API end to end under Robolectric, which supplies the application Context.
 * Results go to standard output rather than into assertions.
 */
package com.apptimize;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Sets the library up, runs a stored test's variant and reads a stored integer back.
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * Nested and static, so it can be created without an outer Example instance.
     */
    public static class ButtonColorTest extends ApptimizeTest
    {
        public void baseline() {
            System.out.println("runTest: baseline ran");
        }

        public void variantBlue() {
            System.out.println("runTest: variantBlue ran");
        }
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ExperimentManager manager = Apptimize.setup(context, "example-app-key", new ApptimizeOptions());

        // runTest and getVariable look values up under keys the code holds hidden; here they read as "".
        manager.storeValue("", new TestInfo("buttonColor", "variantBlue", false, null, null));
        // The test name here matches the TestInfo's, and variantBlue names a method that
        // ButtonColorTest declares.
        manager.runTest("buttonColor", new ButtonColorTest());

        manager.storeValue("", 42);
        // Its default 0 is what the variable would read if nothing usable were stored; 42 was
        // stored just above under the same key.
        Integer clicks = manager.getVariable(ApptimizeVar.createInteger("", 0));
        System.out.println("getVariable: " + clicks);
    }
}
