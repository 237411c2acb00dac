/*
 * Stand-in for the control framework's messaging access (see README, stubs/).
 */
package org.galvirio.ccs.messaging;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.PresenceMessage;
import org.galvirio.ccs.bus.messages.StatusMessage;

/**
 * One agent's access to the bus: its connection to the relay (BusRelay), what it knows of the
 * agents on the bus, its status listeners, and the originators waiting for answers.
 */
public class AgentMessagingLayer {

    private final String agentName;
    private final Consumer<CommandRequest> commandHandler;
    private final AgentPresenceManager presenceManager = new AgentPresenceManager();
    private final List<StatusMessageListener> statusListeners = new CopyOnWriteArrayList<>();
    private final Map<Long, CommandOriginator> originators = new ConcurrentHashMap<>();
    private final AtomicLong lastRequestId = new AtomicLong();
    private final CompletableFuture<Void> joined = new CompletableFuture<>();
    private volatile Wire wire;

    /**
     * @param commandHandler given each command request addressed to the agent
     */
    public AgentMessagingLayer(String agentName, Consumer<CommandRequest> commandHandler) {
        this.agentName = agentName;
        this.commandHandler = commandHandler;
    }

    /**
     * Joins the relay on the port of BusRelay.PORT_PROPERTY, and returns once it has told of
     * every agent on the bus.
     */
    public void connect(PresenceMessage presence) {
        int port = Integer.getInteger(BusRelay.PORT_PROPERTY, BusRelay.DEFAULT_PORT);
        try {
            wire = new Wire(new Socket(InetAddress.getLoopbackAddress(), port));
            wire.write(presence);
        } catch (IOException ex) {
            throw new UncheckedIOException("no bus relay on port " + port, ex);
        }
        Thread reader = new Thread(this::read, agentName + " bus reader");
        reader.setDaemon(true);
        reader.start();
        joined.join();
    }

    public void disconnect() {
        wire.close();
    }

    public void send(BusMessage message) {
        if (wire == null) {
            throw new IllegalStateException(agentName + " is not on the bus");
        }
        message.setOrigin(agentName);
        try {
            wire.write(message);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * @param originator told of the answer; null wants no answer
     */
    public void sendCommandRequest(CommandRequest request, CommandOriginator originator) {
        request.setId(lastRequestId.incrementAndGet());
        if (originator != null) {
            originators.put(request.getId(), originator);
        }
        send(request);
    }

    public AgentPresenceManager getAgentPresenceManager() {
        return presenceManager;
    }

    public void addStatusMessageListener(StatusMessageListener listener) {
        statusListeners.add(listener);
    }

    private void read() {
        try {
            while (true) {
                Object message = wire.read();
                if (message instanceof PresenceMessage) {
                    PresenceMessage presence = (PresenceMessage) message;
                    presenceManager.update(presence);
                    if (presence.getAgentInfo().getName().equals(agentName)) {
                        joined.complete(null);
                    }
                } else if (message instanceof StatusMessage) {
                    for (StatusMessageListener listener : statusListeners) {
                        listener.onStatusMessage((StatusMessage) message);
                    }
                } else if (message instanceof CommandRequest) {
                    commandHandler.accept((CommandRequest) message);
                } else if (message instanceof CommandResult) {
                    CommandOriginator originator = originators.remove(((CommandResult) message).getRequestId());
                    if (originator != null && message instanceof CommandNack) {
                        originator.processNack((CommandNack) message);
                    } else if (originator != null) {
                        originator.processResult((CommandResult) message);
                    }
                }
            }
        } catch (IOException | ClassNotFoundException ex) {
            // left the bus
        } finally {
            joined.complete(null);
        }
    }
}
