/*
 * Stand-in for the control framework's bus messages (see README, stubs/).
 */
package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

/**
 * What travels through the bus relay. The relay hands a message to the agent named before the
 * first '/' of its destination, or, with no destination, to every agent but its origin.
 */
public class BusMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String origin;
    private final String destination;

    protected BusMessage(String destination) {
        this.destination = destination;
    }

    /**
     * @return the name of the agent that sent the message
     */
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }
}
