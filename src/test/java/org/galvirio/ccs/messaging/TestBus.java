package org.galvirio.ccs.messaging;

import java.io.IOException;

/**
 * Starts a bus relay in the test's process, on a free loopback port that the agents started next
 * join.
 */
public class TestBus {

    public static void start() throws IOException {
        BusRelay relay = new BusRelay(0);
        Thread thread = new Thread(relay::run);
        thread.setDaemon(true);
        thread.start();
        System.setProperty(BusRelay.PORT_PROPERTY, String.valueOf(relay.getPort()));
    }
}
