/*
 * Stand-in for the control framework's ScriptingStatusBusMessageFilter (see README, stubs/).
 */
package org.galvirio.ccs.scripting;

/**
 * Chooses the status messages a script hears.
 */
public interface ScriptingStatusBusMessageFilter {

    boolean accept(ScriptingStatusBusMessage message);
}
