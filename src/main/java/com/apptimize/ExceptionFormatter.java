/*
 * Renders a throwable's full stack trace, causes included, as one string for log detail text.
 */
package com.apptimize;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ExceptionFormatter
{
    static String format(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
