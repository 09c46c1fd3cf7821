/*
 * Checks ExperimentManager after a real setup, one behaviour per test. setUp clears ran and the
 * captured log, sets the library up again, and adds a listener that appends every key it hears to
 * heard. Results are read through ran, heard, the returned values, the store and the warnings
 * logged under the Reporter tag.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// The hidden keys all read as "", so every stored test and variable here is under "".
@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest
{
    /**
     * Static because Recorded's methods append to it from whichever instance runTest receives;
     * setUp clears it because it outlives each test.
     */
    static final List<String> ran = new ArrayList<String>();

    /**
     * Its methods are the variants: variant records its name, failing throws an unchecked
     * exception, erroring throws an Error, and checked declares a checked exception.
     */
    public static class Recorded extends ApptimizeTest
    {
        public void baseline() {
            ran.add("baseline");
        }

        public void variant() {
            ran.add("variant");
        }

        public void failing() {
            throw new IllegalStateException("variant failed");
        }

        public void erroring() {
            throw new AssertionError("variant error");
        }

        /**
         * It throws nothing, yet runTestFallsBackToBaseline expects baseline to run in its place.
         */
        public void checked() throws Exception {
            ran.add("checked");
        }
    }

    private ExperimentManager manager;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        ran.clear();
        ShadowLog.clear();
        manager = Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions());
        manager.addRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String key) {
                heard.add(key);
            }
        });
    }

    /**
     * Returns what runTest returns: null when the variant ran cleanly, or else the exception it
     * threw.
     */
    private RuntimeException runStored(String method) {
        manager.storeValue("", new TestInfo("test", method, false, null, null));
        return manager.runTest("test", new Recorded());
    }

    @Test
    public void setupStartsTheManager() {
        assertSame(manager, Apptimize.manager);
        // x.b shows that setup's work finished without throwing, since a throw would have left
        // x.f.
        assertEquals(x.b, Apptimize.r.h);
        assertEquals("key", manager.getAppKey());
    }

    @Test
    public void runTestRunsTheStoredVariantAndRecordsIt() {
        assertNull(runStored("variant"));
        assertEquals(Collections.singletonList("variant"), ran);
        // One heard key and one event entry show that a clean variant run is recorded once;
        // getTestInfos keys the info by the storage key.
        assertEquals(Collections.singletonList(""), heard);
        assertEquals(1, manager.getEventData().size());
        assertEquals("test", manager.getTestInfos().get("").getTestName());
    }

    @Test
    public void runTestFallsBackToBaseline() {
        manager.runTest("test", new Recorded());
        // Three cases each lead to baseline: nothing stored, a method name the class lacks, and a
        // method with a throws clause.
        runStored("missing");
        runStored("checked");
        assertEquals(List.of("baseline", "baseline", "baseline"), ran);
        // The run listener never hears a fallback to baseline.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void runTestReturnsTheVariantsException() {
        RuntimeException thrown = runStored("failing");
        assertEquals("variant failed", thrown.getMessage());
        // The unchecked exception comes back as it was thrown, while the Error comes back wrapped,
        // with itself as the cause.
        assertEquals("variant error", runStored("erroring").getCause().getMessage());
    }

    @Test
    public void runNamedTestRunsTheNamedVariant() {
        assertNull(manager.runNamedTest(new Recorded(), "test", "variant"));
        assertEquals(Collections.singletonList("variant"), ran);
    }

    @Test
    public void getVariableReadsTheStoreOrTheDefault() {
        ApptimizeVar<Integer> var = ApptimizeVar.createInteger("", 3);
        // Nothing is stored yet, so the read gives the default 3, and the listener doesn't hear
        // it.
        assertEquals(Integer.valueOf(3), manager.getVariable(var));
        manager.storeValue("", 8);
        assertEquals(Integer.valueOf(8), manager.getVariable(var));
        assertEquals(Collections.singletonList(""), heard);
        manager.storeValue("", new VariantValue(ValueType.INTEGER, 9, true));
        // 9 is stored but flagged as default, so the read is expected to give the variable's
        // default 3 instead.
        assertEquals(Integer.valueOf(3), manager.getVariable(var));
    }

    @Test
    public void getVariableOfAnotherTypeReportsIt() {
        manager.storeValue("", "text");
        // A string under an integer variable is expected to give the default 3, a
        // WRONG_VARIABLE_TYPE warning and no heard key.
        assertEquals(Integer.valueOf(3), manager.getVariable(ApptimizeVar.createInteger("", 3)));
        assertTrue(ShadowLog.getLogsForTag("Reporter").get(0).msg.contains("WRONG_VARIABLE_TYPE"));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void valuesChangeWhatTheStoreGives() {
        ExperimentStore store = manager.getStore();
        // 1.5 autoboxes to Double and is stored as DOUBLE; setNumber takes the same path.
        manager.storeNumber("a", 1.5);
        manager.setNumber("b", 2.5);
        manager.storeValue("c", true);
        manager.storeWithType("d", ValueType.STRING, Collections.<String, Object>singletonMap("k", "v"));
        manager.removeValue("c");
        assertEquals(1.5, store.get("a").getValue());
        assertEquals(ValueType.DOUBLE, store.get("b").getType());
        assertNull(store.get("c"));
        assertEquals(Collections.singletonMap("k", "v"), store.get("d").getValue());
        try {
            // An Object matches none of ExperimentStore.storeValue's branches, so
            // IllegalArgumentException is expected.
            manager.storeValue("e", new Object());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void attributeGroupsStayApart() {
        manager.storeAttribute(AttributeKey.USER, "age", 30);
        manager.storeAttributes(AttributeKey.USER, Collections.<String, Object>singletonMap("plan", "pro"));
        manager.storeAttribute(AttributeKey.DEVICE, "model", "x");
        // The two USER calls merge into one group, while the DEVICE entry stays in a group of its
        // own.
        assertEquals(Map.of("age", 30, "plan", "pro"), manager.getAttributes(AttributeKey.USER));
        manager.removeAttribute(AttributeKey.USER);
        // A removed group reads back as an empty map, not null, and the other group is left
        // untouched.
        assertTrue(manager.getAttributes(AttributeKey.USER).isEmpty());
        assertEquals(Map.of("model", "x"), manager.getAttributes(AttributeKey.DEVICE));
    }

    @Test
    public void userIdIsStableForAStore() {
        assertEquals(manager.getUserId(), manager.getUserId());
        assertNotEquals(manager.getUserId(), new ExperimentStore().getUserId());
    }

    @Test
    public void refreshProvidersRenewsBothSessions() throws Exception {
        // The secondary provider has no getter, so the test reads it by reflection; setAccessible
        // lifts the private access check.
        java.lang.reflect.Field field = ExperimentManager.class.getDeclaredField("secondaryProvider");
        field.setAccessible(true);
        SessionState secondary = ((Provider) field.get(manager)).get();
        String primaryId = manager.getResolver().getSessionId();
        String secondaryId = secondary.getSessionId();
        manager.refreshProviders();
        assertNotEquals(primaryId, manager.getResolver().getSessionId());
        assertNotEquals(secondaryId, secondary.getSessionId());
    }

    @Test
    public void propertyReaders() {
        Properties properties = new Properties();
        // The padded value tests trimming: after trimProperties every reader is expected to see 12
        // without spaces, and readFlag to read it as false.
        properties.setProperty("", " 12 ");
        ExperimentManager.trimProperties(properties);
        assertEquals(Long.valueOf(12), ExperimentManager.readLong(properties));
        assertEquals("12", ExperimentManager.readString(properties));
        assertEquals("12", ExperimentManager.readAppKey(properties));
        assertEquals("12", ExperimentManager.readPlatform(properties));
        assertEquals("12", ExperimentManager.readSdkKey(properties));
        assertFalse(ExperimentManager.readFlag(properties));
        properties.setProperty("", "true");
        assertTrue(ExperimentManager.readFlag(properties));
        assertEquals(Boolean.TRUE, ExperimentManager.readBoolean(properties));
        try {
            // true is not a number, so readLong is expected to throw ConfigException.
            ExperimentManager.readLong(properties);
            fail();
        } catch (ConfigException expected) {
        }
        properties.setProperty("other", "x");
        try {
            // A second key is expected to make trimProperties throw ConfigException.
            ExperimentManager.trimProperties(properties);
            fail();
        } catch (ConfigException expected) {
        }
        Properties empty = new Properties();
        // With no entry, each of these readers is expected to give null rather than throw.
        assertNull(ExperimentManager.readLong(empty));
        assertNull(ExperimentManager.readBoolean(empty));
        assertNull(ExperimentManager.readPlatform(empty));
        assertNull(ExperimentManager.readAppKey(empty));
    }

    @Test
    public void builtSnapshotKeepsItsEntries() {
        ConfigBuilder builder = new ConfigBuilder().withEntry("a", new Value<Integer>(1));
        Snapshot snapshot = builder.build();
        builder.withEntry("a", new Value<Integer>(2)).withEntry("b", new Value<Integer>(3));
        // The snapshot built first keeps a at 1 and has no b; later withEntry calls don't reach
        // it, since Snapshot's constructor copies its map.
        assertEquals(1, snapshot.get("a").get());
        assertNull(snapshot.get("b"));
    }

    @Test
    public void fLReadsTheVariableAfterSetupOnly() {
        manager.storeValue("", 7);
        // Setup's work has finished and 7 is stored, so the expected read is 7.
        assertEquals(Integer.valueOf(7), new fL(3, "", null).a());

        Apptimize.r = new iD(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("setup failed");
            }
        });
        // e runs work that throws, so iD.d leaves r at x.f while manager still holds the set-up
        // manager; the expected read falls back to 3.
        Apptimize.r.e();
        assertEquals(Integer.valueOf(3), new fL(3, "", null).a());

        Apptimize.r = null;
        Apptimize.manager = null;
        // Clearing r and manager restores the state before any setup, in which Apptimize.a returns
        // null. The expected read is again 3, and the test's first Reporter warning is expected to
        // be VARIABLE_UNAVAILABLE.
        assertEquals(Integer.valueOf(3), new fL(3, "", null).a());
        assertTrue(ShadowLog.getLogsForTag("Reporter").get(0).msg.contains("VARIABLE_UNAVAILABLE"));
    }
}
