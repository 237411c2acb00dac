/*
 * Stand-in for the control framework's TypeUtils (see README, stubs/).
 */
package org.galvirio.ccs.utilities.conv;

/**
 * Writes values in their text form.
 */
public class TypeUtils {

    /**
     * @return the value's text: a Map as "{key=value, ...}", which InputConversionEngine reads back
     */
    public static String stringify(Object value) {
        return String.valueOf(value);
    }
}
