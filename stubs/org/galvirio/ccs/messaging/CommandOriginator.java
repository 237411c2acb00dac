/*
 * Stand-in for the control framework's CommandOriginator (see README, stubs/).
 */
package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandResult;

/**
 * Told of the answer to a command request it sent.
 */
public interface CommandOriginator {

    void processNack(CommandNack nack);

    void processResult(CommandResult result);
}
