package com.apptimize;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MethodHooks
{
    public static final String logTag;

    private static boolean loaded;
    private static boolean loadFailed;
    private static volatile boolean enabled;
    private static final AtomicInteger activeCalls;
    private static Map<Method, CopyOnWriteArrayList<MethodHook>> hooks;
    private static Class<?> loaderClass;
    private static Diagnostics diagnostics;
    private static boolean loadAttempted;
    private static boolean libraryLoaded;
    static boolean supported;
    private static final String[] strings;

    public static synchronized boolean isInitialized() {
        return loaded;
    }

    public static boolean hasFailed() {
        return loadFailed;
    }

    public static void pauseLoading() {
        enabled = true;
    }
    public static void resumeLoading() {
        enabled = false;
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
            loaderClass = loadClassFromJar(context, strings[36], strings[41]);

            if (loaderClass == null) {
                return false;
            }

            NativeLibraryStatus status = new NativeLibraryStatus(loaderClass, config);
            diagnostics = status;

            // The four names are chosen together from one flag, so primary and secondary always
            // come from the same set.
            String primaryLibrary = (status.usesAlternateLibraries()) ? strings[56] : strings[42];
            String primaryExtendedLibrary = (status.usesAlternateLibraries()) ? strings[53] : strings[39];
            String secondaryLibrary = (status.usesAlternateLibraries()) ? strings[43] : strings[37];
            String secondaryExtendedLibrary = (status.usesAlternateLibraries()) ? strings[35] : strings[50];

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
                config.getLogger().log(logTag, strings[48], LoadConditions.describeSupport());
                return false;
            }
        } else {
            loaderClass = loadClassFromJar(context, strings[44], strings[38]);

            if (loaderClass == null) {
                return false;
            }

            diagnostics = new LegacyNativeLibraryStatus(loaderClass, config);

            if (LoadConditions.supportsPrimaryLibrary(config)) {
                jarParts.add(strings[49]);
            } else if (LoadConditions.supportsSecondaryLibrary(config)) {
                jarParts.add(strings[45]);
            } else {
                config.getLogger().log(logTag, strings[34], LoadConditions.describeSupport());
                return false;
            }
        }

        // Each candidate is written to a temporary file and loaded; on failure the next one is tried.
        File tempFile = new File(context.getFilesDir().getPath(), strings[40]);
        try {
            for (int i = 0; i < jarParts.size(); ++i) {

                // Opening the file truncates it, so each candidate replaces the bytes of the one
                // before.
                OutputStream out = new BufferedOutputStream(
                        new FileOutputStream(tempFile));

                out.write(StringEncoder.toBytes(jarParts.get(i)));
                // The stream is closed before the invoke so that all bytes are on disk when the
                // loader reads the path.
                out.close();

                ResourceTracker.track(config);

                try {
                    // A null target means this must be a static method.
                    loaderClass.getMethod(strings[52], String.class)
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
                    strings[54] + e.getClass().getName() + strings[55], ExceptionFormatter.format(e));
        } catch (NoSuchMethodException e) {
            config.getLogger().log(logTag, strings[47], ExceptionFormatter.format(e));
        } catch (IllegalAccessException e) {
            config.getLogger().log(logTag, strings[46], ExceptionFormatter.format(e));
        } catch (InvocationTargetException e) {
            config.getLogger().log(logTag, strings[51], ExceptionFormatter.format(e));
        } finally {
            // This runs on every exit, including a successful load, so the file is gone once this
            // method returns.
            tempFile.delete();
        }

        return false;
    }
}
