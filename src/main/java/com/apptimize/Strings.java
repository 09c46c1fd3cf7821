/*
 * format applies the given locale, so decimal separators follow it; quote wraps text in double
 * quotes.
 */
package com.apptimize;

import java.util.Locale;

final class Strings
{
    static String format(String pattern, Locale locale, Object... args) {
        return String.format(locale, pattern, args);
    }

    static String quote(String text) {
        return '"' + text + '"';
    }
}
