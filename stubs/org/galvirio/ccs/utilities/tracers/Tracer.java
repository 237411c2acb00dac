/*
 * Stand-in for the control framework's Tracer (see README, stubs/).
 */
package org.galvirio.ccs.utilities.tracers;

/**
 * Version tracing of the framework's modules: the stand-in traces nothing.
 */
public class Tracer {

    /**
     * @return true, so that the call can stand in an assert
     */
    public static boolean version(String revision, Class<?> type, String module) {
        return true;
    }
}
