/*
 * Runs A/B test methods, reads experiment variables, and parses SDK settings from a Properties
 * object. runTest looks up a TestInfo in the ExperimentStore and passes it to runTestMethod.
 * runTestMethod finds a public no-argument method on the test object by reflection and runs it. It
 * falls back to baseline() when that method is missing, declares checked exceptions or cannot be
 * accessed, and it returns exceptions instead of throwing them. getVariable checks a stored
 * value's type against the variable, records the key on success and returns the variable's default
 * on any mismatch. All log text and property names come from the messages table, which is built
 * through decodeChars and decodeString while the class loads.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentManager
{

    /**
     * Built through decodeChars and then decodeString while the class loads, like every other
     * string constant here.
     */
    public static String sdkKey = decodeString(decodeChars(""));

    /**
     * Holds the only property names trimProperties accepts; any other name in the Properties makes
     * it throw.
     */
    static final Set<String> allowedKeys;
    static {
        // Equal decoded entries collapse into one, so the set may end up with fewer than the eight
        // added.
        Set<String> tmp = new HashSet<String>();
        tmp.add(decodeString(decodeChars("")));
        tmp.add(decodeString(decodeChars("")));
        tmp.add(decodeString(decodeChars("")));
        tmp.add(decodeString(decodeChars("")));
        tmp.add(decodeString(decodeChars("")));
        tmp.add(decodeString(decodeChars("")));
        tmp.add(decodeString(decodeChars("")));
        tmp.add(decodeString(decodeChars("")));
        // The unmodifiable wrapper makes any later add or remove throw
        // UnsupportedOperationException.
        allowedKeys = Collections.unmodifiableSet(tmp);
    }

    private static final String TAG = ExperimentManager.class.getSimpleName();

    private final Context context;

    private final String appKey;
    private final ExperimentStore store;
    private final SessionState resolver;
    private final Config config;
    private final ApptimizeOptions options;
    private final Provider primaryProvider;
    private final Provider secondaryProvider;

    /**
     * References are stored as given, with no null checks; most instance methods dereference
     * store, so a null store fails on first use, not here.
     */
    public ExperimentManager(ExperimentStore store,
                             SessionState resolver,
                             Config config,
                             Context context,
                             String appKey,
                             Provider primaryProvider,
                             Provider secondaryProvider,
                             ApptimizeOptions options) {

        this.store = store;
        this.resolver = resolver;
        this.config = config;
        this.context = context;
        this.appKey = appKey;
        this.primaryProvider = primaryProvider;
        this.secondaryProvider = secondaryProvider;
        this.options = options;
    }

    /**
     * Returns null when the test method or baseline finished normally, and otherwise returns the
     * exception for the caller to rethrow. With a null test the lookup uses the fixed name in
     * messages[53], and the store record and info log are skipped.
     */
    public static RuntimeException runTestMethod(ApptimizeTest apptimizeTest, TestInfo test, String testName, ExperimentStore store) {
        String methodName = messages[53];
        try {
            if (test != null) {
                methodName = test.getMethodName();
            }
            Method method = null;
            try{
                // getMethod only finds public methods, including inherited ones, that take no
                // parameters.
                method = apptimizeTest.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                // try the alternate spelling of the method name
                String resolvedMethodName = methodName;
                String lowercaseMethodName = null;
                // Only in the second branch does resolvedMethodName, which the warning below
                // prints, switch to the new spelling; in the first branch the warning still shows
                // the original name.
                if (methodName.contains(messages[54])) {
                    lowercaseMethodName = methodName.replace(messages[27], messages[43]);
                } else if (methodName.contains(messages[40])){
                    lowercaseMethodName = methodName.replace(messages[36], messages[45]);
                    resolvedMethodName = lowercaseMethodName;
                }
                if (lowercaseMethodName != null) {
                    try {
                        method = apptimizeTest.getClass().getMethod(lowercaseMethodName);
                        // Updating methodName makes the later log lines name the method that was
                        // actually found.
                        methodName = lowercaseMethodName;
                    } catch (NoSuchMethodException e2) {
                        // no matching method, we've already set method = null above
                    }
                }
                // Reached when no alternate spelling applied or the alternate also had no matching
                // method.
                if (method == null) {
                    // no test method found: run the baseline instead
                    Logger.warn(TAG, messages[50] + resolvedMethodName + messages[35] + testName + messages[55]);
                    // methodName is set before baseline runs so that, if baseline throws, the
                    // outer catch logs this label; the assignments before the other baseline calls
                    // serve the same purpose.
                    methodName = messages[33];
                    apptimizeTest.baseline();
                    return null;
                }
            }
            if (test != null) {
                Logger.info(TAG, messages[29] + testName + messages[38] + methodName + messages[51]);
            }
            // Test methods may only declare runtime exceptions; otherwise the baseline runs.
            for (Class ex : method.getExceptionTypes()) {
                // A method declaring IllegalStateException passes this check, while one declaring
                // IOException, or an Error subclass, fails it and sends control to the baseline.
                if (!RuntimeException.class.isAssignableFrom(ex)){
                    Logger.warn(TAG, messages[30] + methodName + messages[34] + testName + messages[48]);
                    methodName = messages[26];
                    apptimizeTest.baseline();
                    return null;
                }
            }
            // The record happens before the invocation, so participation is stored even when the
            // test method then throws; runNamedTest always supplies a non-null test.
            if (test != null && store != null) {
                store.record(Strings.format(messages[46], null, testName));
            }
            try {
                // Called with no arguments, which matches the no-parameter lookup above.
                method.invoke(apptimizeTest);
                return null;
            } catch(IllegalAccessException e) {
                Logger.error(TAG, messages[31] + methodName + messages[25] + testName + messages[24], e);
                methodName = messages[49];
                // An inaccessible method is handled like a missing one: the baseline runs instead.
                apptimizeTest.baseline();
                return null;
            } catch(InvocationTargetException e) {
                // An exception from the test method is handed back to the caller, wrapped unless
                // it is a runtime exception.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(TAG, messages[52] + methodName + messages[37] + testName + messages[28], e);
                    return (RuntimeException)e.getCause();
                } else {
                    Logger.error(TAG, messages[41] + methodName + messages[39] + testName + messages[47], e);
                    // Any non-runtime cause, including an Error, ends up here and is wrapped in a
                    // new RuntimeException.
                    return new RuntimeException(e.getCause());
                }
            }
        } catch(RuntimeException e) {
            // Catches runtime exceptions from getMethod, baseline, logging or store.record; Errors
            // are not caught and propagate.
            Logger.error(TAG, messages[42] + methodName + messages[32] + testName + messages[44], e);
            return e;
        }
    }

    /**
     * Runs an experiment and retrieves any runtime exception thrown by the test method so it can be rethrown.
     * A test method is not allowed to declare checked exceptions; if it does, a warning is logged and the
     * baseline is run.
     *
     * @return the runtime exception thrown by the test method, or null
     */
    public RuntimeException runTest(final String testName, final ApptimizeTest apptimizeTest) {
        // test stays null when there is no entry or the entry is another kind of value, so
        // runTestMethod then uses its default method name.
        TestInfo test = null;
        try {
            // The store key is built from testName with the format in messages[8].
            String key = Strings.format(messages[8], null, testName);
            VariantValue value = store.get(key);

            if (value == null) {
                Logger.debug(TAG, messages[9] + testName + messages[11]);
            } else if (value instanceof TestInfo) {
                test = (TestInfo) value;
            } else {
                // A value of another kind is logged and treated like a missing test.
                Logger.info(TAG, messages[7] + testName + messages[6]);
            }
        } catch (Exception e) {
            // When the lookup itself fails, reflection is skipped and the baseline runs directly;
            // a runtime exception from the baseline is returned, not thrown.
            Logger.logError(TAG, messages[10], e);
            try {
                apptimizeTest.baseline();
                return null;
            } catch (RuntimeException e1) {
                return e1;
            }
        }
        return runTestMethod(apptimizeTest, test, testName, store);
    }

    public ExperimentStore getStore() {
        return store;
    }

    public SessionState getResolver() {
        return resolver;
    }

    public Snapshot getSettings()
    {
        return config.getSettings();
    }

    public void removeValue(String key) {
        store.remove(key);
    }

    public void setNumber(String key, double number) {
        store.setNumber(key, number);
    }

    public void storeNumber(String key, double number) {
        store.storeNumber(key, number);
    }

    public void storeWithType(String key, ValueType type, Map<String, Object> valueObject) {
        // The map is copied into a new HashMap before storing, so later changes to the caller's
        // map do not reach the store; nested values are shared, and a null map throws
        // NullPointerException here.
        store.storeWithType(key, type, new HashMap<String, Object>(valueObject));
    }

    /**
     * Returns the variable's default and records nothing when the key is missing, the stored type
     * differs or the nested-type string differs. Each mismatch also reports WRONG_VARIABLE_TYPE.
     * The casts to T are unchecked, so a wrong payload type only fails where the caller uses the
     * result.
     */
    public <T> T getVariable(final ApptimizeVar<T> var) {
        Object defaultValue = VariableKeys.getDefaultValue(var);
        String key = VariableKeys.getName(var);

        VariantValue value = store.get(key);
        if (value == null) {
            Logger.debug(TAG, messages[18] + Strings.quote(key) + messages[19]);
            return (T) defaultValue;
        } else if (!value.getType().equals(VariableKeys.getType(var))) {
            Logger.warn(TAG, messages[14] + Strings.quote(key) + messages[22] + value.getType() + messages[16]);
            config.getReporter().report(Severity.WRONG_VARIABLE_TYPE);
            return (T) defaultValue;
        }

        // A non-null nested type requires the stored value to be a StringValue whose text equals
        // it.
        String testType = VariableKeys.getNestedType(var);
        if (testType != null) {
            if (!(value instanceof StringValue)) {
                Logger.warn(TAG, messages[21] + Strings.quote(key) + messages[13]);
                config.getReporter().report(Severity.WRONG_VARIABLE_TYPE);
                return (T) defaultValue;
            }
            String testTypeValue = ((StringValue)value).getString();
            if (!testType.equals(testTypeValue)) {
                Logger.warn(TAG, messages[23] + Strings.quote(key) + messages[15] + testTypeValue + messages[17]);
                config.getReporter().report(Severity.WRONG_VARIABLE_TYPE);
                return (T) defaultValue;
            }
        }

        // If previous branches are not taken, everything checks out!
        store.record(key);
        // A value marked default yields the variable's own default, not the stored payload.
        Object valObj = value.isDefault() ? defaultValue : value.getValue();

        Logger.info(TAG, messages[12] + Strings.quote(key) + messages[20] + valObj);
        return (T) valObj;
    }

    public void storeValue(String key, Object value)
    {
        store.storeValue(key, value);
    }

    public void storeAttribute(AttributeKey attr, String key, Object value) {
        store.storeAttribute(attr, key, value);
    }

    public void storeAttributes(AttributeKey attrGroup, Map<String, Object> map) {
        store.storeAttributes(attrGroup, map);
    }

    public void removeAttribute(AttributeKey attrGroup) {
        store.removeAttribute(attrGroup);
    }

    public Map<String, Object> getAttributes(AttributeKey attrGroup) {
        return store.getAttributes(attrGroup);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos(){
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getEventData(){
        return store.getEventData();
    }

    public String getUserId() {
        return store.getUserId();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener onExperimentRun) {
        store.addRunListener(onExperimentRun);
    }

    /**
     * Each name must be in allowedKeys and have a String value. The first violation throws
     * ConfigException naming the key, after earlier keys have already been trimmed. Names
     * inherited from a defaults Properties are included, and setProperty copies their trimmed
     * value into the main table.
     */
    public static void trimProperties(Properties config) {
        Enumeration keys = config.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = config.getProperty(key);
            if ((value != null) && (allowedKeys.contains(key))) {
                config.setProperty(key, value.trim());
            } else {
                throw new ConfigException(messages[60] + key);
            }
        }
    }

    /**
     * When the property named by messages[0] is present, the value under messages[2] is returned
     * unmapped and platformMap is bypassed.
     */
    public static String readPlatform(Properties properties) {
        if (properties.containsKey(messages[0])) {
            return properties.getProperty(messages[2]);
        }

        // Returns null when the messages[1] property is absent and throws ConfigException when its
        // value is not a key of platformMap.
        return readMapped(properties, messages[1], platformMap);

    }

    public static String readSdkKey(Properties properties) {
        if (properties.containsKey(messages[63])) {
            return properties.getProperty(messages[62]);
        }

        // Same flow as readPlatform, using typeMap and the messages[61] property.
        return readMapped(properties, messages[61], typeMap);
    }

    /**
     * Translates accepted property values for readSdkKey; it is filled in the static block below
     * and cannot be changed afterwards.
     */
    private final static Map<String, String> typeMap;
    static {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        tempMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        tempMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        tempMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        typeMap = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Translates accepted property values for readPlatform in the same way that typeMap serves
     * readSdkKey.
     */
    private final static Map<String, String> platformMap;
    static {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        tempMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        tempMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        tempMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        platformMap = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Returns the value without trimming or mapping, or null when the messages[4] property is
     * absent.
     */
    public static String readAppKey(Properties properties) {
        if (properties.containsKey(messages[4])) {
            return properties.getProperty(messages[3]);
        }

        return null;
    }

    /**
     * Example: a present value that is not a key of conv throws ConfigException, with the key and
     * the value in its message; an absent key returns null, so the caller keeps its own fallback.
     */
    private static String readMapped(Properties properties, String key, Map<String, String> conv) {
        if (properties.containsKey(key)) {
            String val = properties.getProperty(key);
            if (conv.containsKey(val)) {
                return conv.get(val);
            }

            throw new ConfigException(messages[59] + key + messages[58] + val);
        }

        return null;
    }

    /**
     * Long.parseLong accepts no surrounding whitespace or suffix: "12" gives 12, while " 12" or
     * "12L" throws ConfigException, without the original cause. trimProperties should therefore
     * run first.
     */
    public static Long readLong(Properties properties) throws ConfigException {
        final String value = properties.getProperty(messages[56]);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (final NumberFormatException e) {
                throw new ConfigException(messages[57]);
            }
        } else {
            return null;
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so "yes" gives false; an
     * absent property gives null, which keeps "unset" apart from false.
     */
    public static Boolean readBoolean(Properties properties) {
        final String value = properties.getProperty(messages[65]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    /**
     * Returns the raw value, or null when absent, with no checking.
     */
    public static String readString(Properties properties) {
        return properties.getProperty(messages[5]);
    }

    /**
     * Same parsing as readBoolean, but an absent property gives false instead of null.
     */
    public static boolean readFlag(Properties properties) {
        final String value = properties.getProperty(messages[64]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    /**
     * The primary provider refreshes first; if it throws, the secondary is not refreshed. Both
     * get() calls must return non-null.
     */
    public void refreshProviders()
    {
        primaryProvider.get().refresh();
        secondaryProvider.get().refresh();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    /**
     * Builds a TestInfo straight from the given names, skipping the store lookup that runTest
     * does; because the test is non-null, the info log and store.record in runTestMethod both run.
     */
    public RuntimeException runNamedTest(final ApptimizeTest apptimizeTest, final String testName, final String testMethodName) {
        return runTestMethod(apptimizeTest, new TestInfo(testName, testMethodName, false, null, null), testName, store);
    }

    /**
     * Changes the given array in place: each char is XORed with one of five masks chosen by its
     * index modulo 5, so indices 0, 5 and 10 share a mask. Interning makes equal results share one
     * String instance.
     */
    private static String decodeString(char[] in) {
        for (int i = 0; i < in.length; ++i) {
            in[i] ^= (char) (i % 5 == 0 ? 33 : i % 5 == 1 ? 72 : i % 5 == 2 ? 26 : i % 5 == 3 ? 36 : 28);
        }
        return new String(in).intern();
    }

    private static char[] decodeChars(String in) {
        // toCharArray returns a fresh array, so the in-place change in decodeString leaves the
        // source string untouched.
        final char[] out = in.toCharArray();
        // a single character gets its own mask
        if (out.length == 1) {
            // Only a one-char input gets this extra XOR, applied before decodeString adds its
            // index-0 mask; longer inputs pass through unchanged.
            out[0] ^= 0x1c;
        }
        return out;
    }

    /**
     * Methods reach entries by fixed index, so reordering or removing one changes every user. This
     * array is filled after the static blocks above during class loading, so those blocks must not
     * read it.
     */
    private static final String[] messages = {
            /*  0 */ decodeString(decodeChars("")),
            /*  1 */ decodeString(decodeChars("")),
            /*  2 */ decodeString(decodeChars("")),
            /*  3 */ decodeString(decodeChars("")),
            /*  4 */ decodeString(decodeChars("")),
            /*  5 */ decodeString(decodeChars("")),
            /*  6 */ decodeString(decodeChars("")),
            /*  7 */ decodeString(decodeChars("")),
            /*  8 */ decodeString(decodeChars("")),
            /*  9 */ decodeString(decodeChars("")),
            /* 10 */ decodeString(decodeChars("")),
            /* 11 */ decodeString(decodeChars("")),
            /* 12 */ decodeString(decodeChars("")),
            /* 13 */ decodeString(decodeChars("")),
            /* 14 */ decodeString(decodeChars("")),
            /* 15 */ decodeString(decodeChars("")),
            /* 16 */ decodeString(decodeChars("")),
            /* 17 */ decodeString(decodeChars("")),
            /* 18 */ decodeString(decodeChars("")),
            /* 19 */ decodeString(decodeChars("")),
            /* 20 */ decodeString(decodeChars("")),
            /* 21 */ decodeString(decodeChars("")),
            /* 22 */ decodeString(decodeChars("")),
            /* 23 */ decodeString(decodeChars("")),
            /* 24 */ decodeString(decodeChars("")),
            /* 25 */ decodeString(decodeChars("")),
            /* 26 */ decodeString(decodeChars("")),
            /* 27 */ decodeString(decodeChars("")),
            /* 28 */ decodeString(decodeChars("")),
            /* 29 */ decodeString(decodeChars("")),
            /* 30 */ decodeString(decodeChars("")),
            /* 31 */ decodeString(decodeChars("")),
            /* 32 */ decodeString(decodeChars("")),
            /* 33 */ decodeString(decodeChars("")),
            /* 34 */ decodeString(decodeChars("")),
            /* 35 */ decodeString(decodeChars("")),
            /* 36 */ decodeString(decodeChars("")),
            /* 37 */ decodeString(decodeChars("")),
            /* 38 */ decodeString(decodeChars("")),
            /* 39 */ decodeString(decodeChars("")),
            /* 40 */ decodeString(decodeChars("")),
            /* 41 */ decodeString(decodeChars("")),
            /* 42 */ decodeString(decodeChars("")),
            /* 43 */ decodeString(decodeChars("")),
            /* 44 */ decodeString(decodeChars("")),
            /* 45 */ decodeString(decodeChars("")),
            /* 46 */ decodeString(decodeChars("")),
            /* 47 */ decodeString(decodeChars("")),
            /* 48 */ decodeString(decodeChars("")),
            /* 49 */ decodeString(decodeChars("")),
            /* 50 */ decodeString(decodeChars("")),
            /* 51 */ decodeString(decodeChars("")),
            /* 52 */ decodeString(decodeChars("")),
            /* 53 */ decodeString(decodeChars("")),
            /* 54 */ decodeString(decodeChars("")),
            /* 55 */ decodeString(decodeChars("")),
            /* 56 */ decodeString(decodeChars("")),
            /* 57 */ decodeString(decodeChars("")),
            /* 58 */ decodeString(decodeChars("")),
            /* 59 */ decodeString(decodeChars("")),
            /* 60 */ decodeString(decodeChars("")),
            /* 61 */ decodeString(decodeChars("")),
            /* 62 */ decodeString(decodeChars("")),
            /* 63 */ decodeString(decodeChars("")),
            /* 64 */ decodeString(decodeChars("")),
            /* 65 */ decodeString(decodeChars(""))
    };
}
