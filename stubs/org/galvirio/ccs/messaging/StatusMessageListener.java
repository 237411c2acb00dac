/*
 * Stand-in for the control framework's StatusMessageListener (see README, stubs/).
 */
package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.StatusMessage;

/**
 * Hears the status messages that reach an agent.
 */
public interface StatusMessageListener {

    void onStatusMessage(StatusMessage message);
}
