/*
 * Adds no behaviour: every call goes through NativeLibraryStatus's reflective forwarding.
 */
package com.apptimize;

// The bridge class of the loader used below API 20.
class LegacyNativeLibraryStatus extends NativeLibraryStatus
{
    LegacyNativeLibraryStatus(Class<?> loaderClass, Config config) {
        super(loaderClass, config);
    }
}
