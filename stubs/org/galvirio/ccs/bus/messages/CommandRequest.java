/*
 * Stand-in for the control framework's CommandRequest (see README, stubs/).
 */
package org.galvirio.ccs.bus.messages;

import java.util.Arrays;

/**
 * Asks the agent named by the destination ("agent" or "agent/path") to run a command.
 */
public class CommandRequest extends BusMessage {

    private static final long serialVersionUID = 1L;

    private final String command;
    private final Object[] arguments;
    /**
     * Set by the sender's messaging access, and carried by the answer.
     */
    private long id;

    public CommandRequest(String destination, String command, Object... arguments) {
        super(destination);
        this.command = command;
        this.arguments = arguments;
    }

    public String getCommand() {
        return command;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "'" + command + "' " + Arrays.toString(arguments) + " for " + getDestination();
    }
}
