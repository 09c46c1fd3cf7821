package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class MethodHooks
{
    public static final String logTag;

    // initialized is true if initialization was completed successfully, false otherwise
    private static boolean initialized;

    private static boolean loadFailed;

    // when set, calls made on View instances are not dispatched
    private static volatile boolean paused;

    private static final AtomicInteger activeCalls;

    // use CopyOnWriteArrayList to ensure thread safety
    private static Map<Method, CopyOnWriteArrayList<MethodHook>> callbacksByMethod;

    private static Map<Method, MethodHandler> handlers;
    private static Class<?> loaderClass;
    private static Diagnostics diagnostics;
    private static boolean loadAttempted;
    private static boolean libraryLoaded;

    // started keeps track of whether start has already run
    private static boolean started;

    private static boolean forced;
    static boolean hooked;
    static boolean supported;
    private static final String[] stringTable;

    static {
        logTag = MethodHooks.class.getSimpleName();
        activeCalls = new AtomicInteger();
        callbacksByMethod = new HashMap<Method, CopyOnWriteArrayList<MethodHook>>();
        handlers = new HashMap<Method, MethodHandler>();
        stringTable = new String[57];
        Arrays.fill(stringTable, "");
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static boolean hasFailed() {
        return loadFailed;
    }

    public static void pauseLoading() {
        paused = true;
    }
    public static void resumeLoading() {
        paused = false;
    }

    public static boolean hasActiveLoads() {
        return activeCalls.get() > 0;
    }

    private static boolean loadLibrary(Context context, Config config) {
        // On SDK 20 and above this check returns before loadAttempted is set, so a later call runs
        // it again instead of reusing a cached result.
        if (isSdkAtLeast20() && checkSdkField()) {
            return false;
        }

        // The native library is only loaded once; later calls report the first result.
        if (loadAttempted) {
            return libraryLoaded;
        }
        // This is set before any work, so a failure anywhere below is never retried and
        // libraryLoaded stays false.
        loadAttempted = true;

        List<String> jarParts = new ArrayList<>();

        if (isSdkAtLeast20()) {
            loaderClass = loadClassFromJar(context, stringTable[36], stringTable[41]);

            if (loaderClass == null) {
                return false;
            }

            NativeLibraryStatus status = new NativeLibraryStatus(loaderClass, config);
            diagnostics = status;

            // The four names are chosen together from one flag, so primary and secondary always
            // come from the same set.
            String primaryLibrary = (status.usesAlternateLibraries()) ? stringTable[56] : stringTable[42];
            String primaryExtendedLibrary = (status.usesAlternateLibraries()) ? stringTable[53] : stringTable[39];
            String secondaryLibrary = (status.usesAlternateLibraries()) ? stringTable[43] : stringTable[37];
            String secondaryExtendedLibrary = (status.usesAlternateLibraries()) ? stringTable[35] : stringTable[50];

            // Extended variants fall back to their base library if one is available.
            if (LoadConditions.supportsPrimaryLibrary(config)) {
                jarParts.add(primaryLibrary);
            } else if (LoadConditions.supportsPrimaryLibraryExtended(config)) {
                jarParts.add(primaryExtendedLibrary);
                // The extended variant is tried first and its base second; an empty base name adds
                // no second candidate.
                if (primaryLibrary.length() > 0) {
                    jarParts.add(primaryLibrary);
                }
            } else if (LoadConditions.supportsSecondaryLibrary(config)) {
                jarParts.add(secondaryLibrary);
            } else if (LoadConditions.supportsSecondaryLibraryExtended(config)) {
                jarParts.add(secondaryExtendedLibrary);
                if (secondaryLibrary.length() > 0) {
                    jarParts.add(secondaryLibrary);
                }
            } else {
                config.getLogger().log(logTag, stringTable[48], LoadConditions.describeSupport());
                return false;
            }
        } else {
            loaderClass = loadClassFromJar(context, stringTable[44], stringTable[38]);

            if (loaderClass == null) {
                return false;
            }

            diagnostics = new LegacyNativeLibraryStatus(loaderClass, config);

            if (LoadConditions.supportsPrimaryLibrary(config)) {
                jarParts.add(stringTable[49]);
            } else if (LoadConditions.supportsSecondaryLibrary(config)) {
                jarParts.add(stringTable[45]);
            } else {
                config.getLogger().log(logTag, stringTable[34], LoadConditions.describeSupport());
                return false;
            }
        }

        // Each candidate is written to a temporary file and loaded; on failure the next one is tried.
        File tempFile = new File(context.getFilesDir().getPath(), stringTable[40]);
        try {
            for (int i = 0; i < jarParts.size(); ++i) {

                // Opening the file truncates it, so each candidate replaces the bytes of the one
                // before.
                // The stream is closed before the invoke so that all bytes are on disk when the
                // loader reads the path, and also when the write fails.
                try (OutputStream out = new BufferedOutputStream(
                        new FileOutputStream(tempFile))) {
                    out.write(StringEncoder.toBytes(jarParts.get(i)));
                }

                ResourceTracker.track(config);

                try {
                    // A null target means this must be a static method.
                    loaderClass.getMethod(stringTable[52], String.class)
                            .invoke(null, tempFile.getAbsolutePath());

                    libraryLoaded = true;
                    return true;

                } catch (InvocationTargetException e) {
                    // Failures of earlier candidates are dropped; only the last one reaches the
                    // outer catch and is logged.
                    if (i == jarParts.size() - 1) {
                        throw e;
                    }
                }
            }
        } catch (IOException e) {
            config.getLogger().log(logTag,
                    stringTable[54] + e.getClass().getName() + stringTable[55], ExceptionFormatter.format(e));
        } catch (NoSuchMethodException e) {
            config.getLogger().log(logTag, stringTable[47], ExceptionFormatter.format(e));
        } catch (IllegalAccessException e) {
            config.getLogger().log(logTag, stringTable[46], ExceptionFormatter.format(e));
        } catch (InvocationTargetException e) {
            config.getLogger().log(logTag, stringTable[51], ExceptionFormatter.format(e));
        } finally {
            // This runs on every exit, including a successful load, so the file is gone once this
            // method returns.
            tempFile.delete();
        }

        return false;
    }

    // initialize causes our Java instrumentation to be enabled
    // returns a boolean indicating whether initialization was successful
    public static synchronized boolean initialize(Context context, Config config) {
        // On API 20 and later, a set DeviceFlags.hookingBlocked refuses initialization before
        // anything is loaded, so initialized stays false and the public register methods do
        // nothing.
        if (isSdkAtLeast20() && DeviceFlags.hookingBlocked) {
            return false;
        }

        preloadClasses(context);
        if (!loadLibrary(context, config)) { // platform support
            return false;
        }
        if (!diagnostics.prepare()) { // platform support
            return false;
        }
        if (!verifyHookSupport()) {
            return false;
        }
        if (!diagnostics.activate()) { // platform support
            return false;
        }

        StartupTasks.run();

        // Set only after every step, including StartupTasks.run, has returned; an early false or
        // an exception leaves it false.
        initialized = true;
        return true;
    }

    // Loads a fixed set of classes up front; classes that cannot be found are skipped.
    private static void preloadClasses(Context context) {
        if (context == null) {
            return;
        }
        ClassLoader loader = context.getClassLoader();
        String[] classNames = {
                stringTable[24], stringTable[21],
                stringTable[19], stringTable[32],
                stringTable[29], stringTable[28],
                stringTable[25], stringTable[17],
                stringTable[33], stringTable[23],
                stringTable[20], stringTable[16],
                stringTable[26], stringTable[22],
                stringTable[18], stringTable[27],
                stringTable[31], stringTable[30]};
        for (String className : classNames) {
            try {
                loader.loadClass(className);
            } catch (ClassNotFoundException e) {
            }
        }
    }

    // resets the hooked flag when initialization has not completed
    static void recover() {
        // The thrown exception only routes the not-initialized case into the catch block; a
        // throwing isInitialized takes the same path.
        try {
            if (!isInitialized()) {
                throw new Exception();
            }

        } catch (Exception e) {
            if (isSdkAtLeast20()) {
                Runtime.getRuntime().gc();
            }

            hooked = false;
        }
    }

    // This is a simple method test to ensure hooks are working
    private static boolean verifyHookSupport() {
        try {
            // The probe listeners go through addListener directly because initialized is still
            // false here, and registerListener would ignore them.
            addListener(HookProbe.class.getDeclaredMethod("a", String.class), new ProbeHook(), 1, false);
            HookProbe.a(stringTable[1]);


            addListener(GregorianCalendar.class.getDeclaredMethod(stringTable[0]), new CalendarHook(), 0, false);

            new GregorianCalendar().setGregorianChange(new Date());

            // Nothing in this method sets hooked or supported; both must be true after the probe
            // calls for support to be reported.
            if (!hooked) {
                return false;
            }

            return supported;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    // start builds all of the data structures we need
    public static synchronized void start(Config config, Context context) {
        if (started) {
            return;
        }

        // Set before the checks below, so a start that returns early is never retried.
        started = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        if (!loadLibrary(context, config)) {
            return;
        }

        final File dataDirectory = StorageDirs.getDataDir(context);

        // Set when the native verification fails; any reflection failure in verifyNative counts
        // as a failure.
        loadFailed = !verifyNative(config, dataDirectory.getAbsolutePath());
    }

    private static boolean verifyNative(Config config, String baseDirectory) {
        try {
            // Static method, hence the null receiver; exceptions other than the three caught below
            // propagate.
            return (Boolean) loaderClass.getMethod(stringTable[4], String.class).invoke(null, baseDirectory);
        } catch (NoSuchMethodException e) {
            config.getLogger().log(logTag, stringTable[7], ExceptionFormatter.format(e));
        } catch (IllegalAccessException e) {
            config.getLogger().log(logTag, stringTable[5], ExceptionFormatter.format(e));
        } catch (InvocationTargetException e) {
            config.getLogger().log(logTag, stringTable[6], ExceptionFormatter.format(e));
        }
        return false;
    }

    static synchronized void addListener(Method method, MethodHook hook, int argCount, boolean isPubliclyDocumented) {
        // A method is hooked natively at most once, when it has neither listeners nor a handler;
        // argCount and isPubliclyDocumented only matter on that first call.
        if (!callbacksByMethod.containsKey(method)) {
            // methods that already have a handler are hooked already
            if (!handlers.containsKey(method)) {
                diagnostics.hookMethod(method, argCount, isPubliclyDocumented);
            }

            callbacksByMethod.put(method, new CopyOnWriteArrayList<MethodHook>());
        }

        // Duplicates are kept, so the same hook added twice is called twice per invocation.
        callbacksByMethod.get(method).add(hook);
    }

    // registerListener attaches a subscriber to be called back when the method executes
    // it does nothing until initialization has completed
    public static synchronized void registerListener(Method method, MethodHook listener) {
        if (!isInitialized()) return;
        // Always hooks with an argument count of 0, whatever the method's parameter count.
        addListener(method, listener, 0, false);
    }

    // this method throws IllegalArgumentException if the method has more than 5 parameters
    public static synchronized void registerListenerChecked(Method method, MethodHook listener) {
        if (!isInitialized()) return;
        int argCount = method.getParameterTypes().length;
        if (argCount > 5) {
            throw new IllegalArgumentException(stringTable[3]);
        }

        addListener(method, listener, argCount, false);
    }

    // registers the listener only if the method has no listeners yet
    public static synchronized void registerIfAbsent(Method method, MethodHook listener) {
        // The check and the registration happen under one class lock; the nested synchronized
        // calls re-enter it.
        if (!callbacksByMethod.containsKey(method)) {
            registerListener(method, listener);
        }
    }

    // registers the listener with the parameter count check only if the method has no listeners yet
    public static synchronized void addIfAbsent(Method method, MethodHook listener) {
        if (!callbacksByMethod.containsKey(method)) {
            registerListenerChecked(method, listener);
        }
    }

    // looks the method up by name and parameter types; a missing method is silently ignored
    public static void addListenerFor(MethodHook hook, Class<?> obj, String name, Class<?>... param) {
        try {
            Method method = ReflectionHelper.findMethod(obj, name, param);
            // Only NoSuchMethodException is swallowed; the parameter-count
            // IllegalArgumentException still reaches the caller.
            registerListenerChecked(method, hook);
        } catch (NoSuchMethodException e) {
            return;
        }
    }

    /**
     * Walks up to the class whose superclass is null, registering every overload with this name.
     * Methods that already have listeners are skipped.
     */
    public static void addListenerForHierarchy(Class<?> cls, String name, MethodHook hook) {
        if (cls == null) {
            return;
        }

        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                registerIfAbsent(m, hook);
            }
        }

        addListenerForHierarchy(cls.getSuperclass(), name, hook);
    }

    // setHandler sets the handler whose result is returned for this method
    // it takes precedence over any listeners for this method
    static synchronized void setHandler(Method method, MethodHandler handler) {
        // Replaces any earlier handler; native hooking happens only if the method was not yet
        // known to either map.
        if (!handlers.containsKey(method) && !callbacksByMethod.containsKey(method)) {
            diagnostics.hookMethod(method, 0, false);
        }

        handlers.put(method, handler);
    }

    // invoke executes our dispatch logic on the object and result
    public static Object invoke2(Object object, Method m, Object result, Object... args) {
        if (paused && object instanceof View) {
            return result;
        }

        try {
            // Counted only for dispatched calls; the finally keeps the counter balanced if the
            // call throws.
            activeCalls.incrementAndGet();

            return SafeCaller.call(logTag, result, new HookDispatch(object, m, result, args));
        } finally {
            activeCalls.decrementAndGet();
        }
    }

    // dispatch returns the handler's result if there is one, otherwise notifies the listeners
    static Object dispatch(Object object, Method m, Object result, Object[] args) {
        MethodHandler handler;
        CopyOnWriteArrayList<MethodHook> hooks;

        // Both lookups share one lock, but callbacks run outside it. A listener added during
        // iteration is not seen until the next call.
        synchronized(MethodHooks.class) {
            handler = MethodHooks.handlers.get(m);
            hooks = callbacksByMethod.get(m);
        }

        if (handler != null) {
            return handler.handle(m, object, result);
        }

        if (hooks != null) {
            for (MethodHook hook : hooks) {
                hook.onInvoke(m, object, args, result);
            }
        }

        return result;
    }

    static boolean isSdkAtLeast20() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    // above API 23 this is true; on API 23 it depends on a Build.VERSION field being non-zero
    static boolean checkSdkField() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return true;
        } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            return false;
        } else {
            try {
                // Any reflection failure counts as true.
                return Build.VERSION.class.getField(stringTable[2]).getInt(null) != 0;
            } catch (Exception e) {
                return true;
            }
        }
    }

    // writes the decoded bytes into a cached jar (once) and loads a class from it with a reflectively created class loader
    private static Class<?> loadClassFromJar(final Context context, final String encodedJar, final String name) {
        try {
            final byte[] jar = StringEncoder.decode(encodedJar);
            final File jarFile = new File(context.getCacheDir(), stringTable[9] + name + stringTable[13]);
            // An existing cached jar is reused as is, without comparing it to encodedJar. Fresh
            // bytes go to a temp file and are then renamed to the final name.
            if (!jarFile.exists()) {
                File tempJarFile = File.createTempFile(stringTable[15], stringTable[12], context.getCacheDir());
                JarOutputStream jos = new JarOutputStream(new FileOutputStream(tempJarFile));
                jos.putNextEntry(new JarEntry(stringTable[10]));
                jos.write(jar);
                jos.closeEntry();
                jos.close();
                tempJarFile.renameTo(jarFile);
            }
            Object dexLoader =
                    Class.forName(stringTable[11])
                            .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                            .newInstance(jarFile.getPath(), context.getCacheDir().getAbsolutePath(), null, MethodHooks.class.getClassLoader());
            // The class loaded is fixed; name only selects the jar file name.
            return (Class<?>) dexLoader.getClass().getMethod(stringTable[14], String.class).invoke(dexLoader, stringTable[8]);
        } catch (ClassNotFoundException e) {
        } catch (InvocationTargetException e) {
        } catch (InstantiationException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IOException e) {
        }
        return null;
    }
}
