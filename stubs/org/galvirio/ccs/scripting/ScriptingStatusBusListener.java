/*
 * Stand-in for the control framework's ScriptingStatusBusListener (see README, stubs/).
 */
package org.galvirio.ccs.scripting;

/**
 * A script's listener of the status messages on the bus.
 */
public interface ScriptingStatusBusListener {

    void onStatusBusMessage(ScriptingStatusBusMessage message);
}
