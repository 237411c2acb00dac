/*
 * Stand-in for the control framework's StatusMessage (see README, stubs/).
 */
package org.galvirio.ccs.bus.messages;

/**
 * A value published by an agent to every other agent: status data or an alarm.
 */
public class StatusMessage extends BusMessage {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object value;

    public StatusMessage(String key, Object value) {
        super(null);
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return getOrigin() + " : " + key + " = " + value;
    }
}
