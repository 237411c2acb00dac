/*
 * Stand-in for the control framework's bus (see README, stubs/).
 */
package org.galvirio.ccs.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.PresenceMessage;

/**
 * The bus: one relay on loopback TCP that the agents of every process join. It tells each agent
 * joining of the agents already there (its own presence last), and the others of its joining and
 * leaving; it routes command requests and answers to the agent named before the first '/' of
 * their destination, and status messages to every agent but their origin.
 */
public class BusRelay {

    /**
     * The system property that gives the relay's port, to the relay and to every agent.
     */
    public static final String PORT_PROPERTY = "org.galvirio.ccs.bus.port";
    public static final int DEFAULT_PORT = 5709;

    private final ServerSocket serverSocket;
    private final Map<String, Wire> wires = new LinkedHashMap<>();
    private final Map<String, PresenceMessage> presences = new LinkedHashMap<>();

    public BusRelay(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        BusRelay relay = new BusRelay(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
        System.out.println("bus relay listening on " + relay.serverSocket.getLocalSocketAddress());
        relay.run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accepts agents, each served on a thread of its own.
     */
    public void run() {
        try {
            while (true) {
                Wire wire = new Wire(serverSocket.accept());
                new Thread(() -> serve(wire)).start();
            }
        } catch (IOException ex) {
            System.out.println("bus relay stopped: " + ex);
        }
    }

    private void serve(Wire wire) {
        PresenceMessage presence = null;
        try {
            presence = (PresenceMessage) wire.read();
            synchronized (this) {
                for (PresenceMessage other : presences.values()) {
                    wire.write(other);
                }
                wire.write(presence);
                route(presence);
                wires.put(presence.getAgentInfo().getName(), wire);
                presences.put(presence.getAgentInfo().getName(), presence);
            }
            System.out.println(presence.getAgentInfo() + " joined");
            while (true) {
                route((BusMessage) wire.read());
            }
        } catch (IOException | ClassNotFoundException ex) {
            // the agent left, or its connection broke
        } finally {
            wire.close();
            if (presence != null) {
                leave(presence, wire);
            }
        }
    }

    private synchronized void leave(PresenceMessage presence, Wire wire) {
        String name = presence.getAgentInfo().getName();
        if (wires.remove(name, wire)) {
            presences.remove(name);
            route(new PresenceMessage(presence.getAgentInfo(), presence.getDictionaries(), false));
            System.out.println(presence.getAgentInfo() + " left");
        }
    }

    private synchronized void route(BusMessage message) {
        String destination = message.getDestination();
        if (destination == null) {
            for (Map.Entry<String, Wire> e : wires.entrySet()) {
                if (!e.getKey().equals(message.getOrigin())) {
                    send(e.getValue(), message);
                }
            }
            return;
        }
        String agent = destination.split("/")[0];
        Wire wire = wires.get(agent);
        if (wire != null) {
            send(wire, message);
        } else if (message instanceof CommandRequest && wires.containsKey(message.getOrigin())) {
            send(wires.get(message.getOrigin()), new CommandNack((CommandRequest) message, "no agent " + agent + " on the bus"));
        }
    }

    private static void send(Wire wire, Object message) {
        try {
            wire.write(message);
        } catch (IOException ex) {
            // that agent's own thread sees it leave
        }
    }
}
