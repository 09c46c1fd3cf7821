/*
 * Errors are caught along with exceptions, so nothing the callable throws escapes call; the
 * fallback may be null.
 */
package com.apptimize;

import java.util.concurrent.Callable;

final class SafeCaller
{
    // the call's result, or the fallback once any throwable is logged
    static <T> T call(String tag, T fallback, Callable<T> callable) {
        try {
            return callable.call();
        } catch (Throwable t) {
            Logger.error(tag, "call failed", t);
            return fallback;
        }
    }
}
