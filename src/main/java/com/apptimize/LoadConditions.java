/*
 * Each check asks android.os.Build whether the device lists any ABI of one word size: the primary
 * checks need a 64-bit ABI and the secondary checks need a 32-bit one. describeSupport returns all
 * ABIs as one string, such as [arm64-v8a, armeabi-v7a].
 */
package com.apptimize;

import android.os.Build;

import java.util.Arrays;

// Which native library the device's ABIs can load.
final class LoadConditions
{
    static boolean supportsPrimaryLibrary(Config config) {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    static boolean supportsPrimaryLibraryExtended(Config config) {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    static boolean supportsSecondaryLibrary(Config config) {
        return Build.SUPPORTED_32_BIT_ABIS.length > 0;
    }

    static boolean supportsSecondaryLibraryExtended(Config config) {
        return Build.SUPPORTED_32_BIT_ABIS.length > 0;
    }

    static String describeSupport() {
        return Arrays.toString(Build.SUPPORTED_ABIS);
    }
}
