/*
 * Stand-in for the control framework's InputConversionEngine (see README, stubs/).
 */
package org.galvirio.ccs.utilities.conv;

import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads values from their text form.
 */
public class InputConversionEngine {

    /**
     * @return a Map from "{key=value, ...}" (TypeUtils.stringify), any other type (a primitive
     * through its wrapper) through its String constructor
     */
    public static Object convertArgToType(String arg, Class<?> type) {
        if (Map.class.isAssignableFrom(type)) {
            Map<String, String> map = new HashMap<>();
            String entries = arg.trim().substring(1, arg.trim().length() - 1);
            for (String entry : entries.isEmpty() ? new String[0] : entries.split(", ")) {
                int equals = entry.indexOf('=');
                map.put(entry.substring(0, equals), entry.substring(equals + 1));
            }
            return map;
        }
        try {
            return MethodType.methodType(type).wrap().returnType().getConstructor(String.class).newInstance(arg);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot convert " + arg + " to " + type.getSimpleName(), ex);
        }
    }
}
