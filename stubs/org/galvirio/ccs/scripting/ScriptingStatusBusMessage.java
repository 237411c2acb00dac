/*
 * Stand-in for the control framework's ScriptingStatusBusMessage (see README, stubs/).
 */
package org.galvirio.ccs.scripting;

import org.galvirio.ccs.bus.messages.StatusMessage;

/**
 * A status message as a script sees it: its origin and content.
 */
public class ScriptingStatusBusMessage {

    private final StatusMessage content;

    ScriptingStatusBusMessage(StatusMessage content) {
        this.content = content;
    }

    /**
     * @return the name of the agent that published the message
     */
    public String getOrigin() {
        return content.getOrigin();
    }

    public StatusMessage getContent() {
        return content;
    }

    @Override
    public String toString() {
        return content.toString();
    }
}
