/*
 * Stand-in for the control framework's CommandNack (see README, stubs/).
 */
package org.galvirio.ccs.bus.messages;

/**
 * The answer to a command request that was not run: no such agent, path or command.
 */
public class CommandNack extends CommandResult {

    private static final long serialVersionUID = 1L;

    public CommandNack(CommandRequest request, String reason) {
        super(request, reason);
    }

    public String getReason() {
        return (String) getResult();
    }
}
