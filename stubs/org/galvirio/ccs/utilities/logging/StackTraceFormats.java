/*
 * Stand-in for the control framework's StackTraceFormats (see README, stubs/).
 */
package org.galvirio.ccs.utilities.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text forms of throwables.
 */
public class StackTraceFormats {

    /**
     * @return the throwable with its stack trace
     */
    public static String toString(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
