/*
 * Stand-in for the control framework's CommandResult (see README, stubs/).
 */
package org.galvirio.ccs.bus.messages;

/**
 * The answer to a command request, sent back to its origin: the command's return value (null for
 * a void command) or the exception it threw.
 */
public class CommandResult extends BusMessage {

    private static final long serialVersionUID = 1L;

    private final long requestId;
    private final Object result;

    public CommandResult(CommandRequest request, Object result) {
        super(request.getOrigin());
        this.requestId = request.getId();
        this.result = result;
    }

    public long getRequestId() {
        return requestId;
    }

    public Object getResult() {
        return result;
    }
}
