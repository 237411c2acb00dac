/*
 * Runs a bus agent that hosts py4j gateway servers so Python clients can reach the scripting
 * layer. The gateways live in a persisted list. Start loads that list and restarts each saved
 * gateway, or creates one loopback gateway when none was saved. The create and remove commands
 * change the list and persist it at once. Each Py4jGatewayServer keeps its settings in a string
 * map, builds its py4j server from them, and is itself the entry point, so its public methods pass
 * Python calls on to CCS.
 */
package org.galvirio.ccs.subsystems.console.py4j;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.Persist;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.NetworkUtilities;
import org.galvirio.ccs.scripting.CCS;
import org.galvirio.ccs.scripting.ScriptingStatusBusListener;
import org.galvirio.ccs.scripting.ScriptingStatusBusMessage;
import org.galvirio.ccs.scripting.ScriptingStatusBusMessageFilter;
import org.galvirio.ccs.scripting.ScriptingSubsystemWrapper;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;
import org.galvirio.ccs.utilities.conv.TypeUtils;

import py4j.GatewayServer;

/**
 * Subsystem that exposes py4j to be used from other clients
 *
 */
public class Py4JServer extends Subsystem implements HasLifecycle {

    /**
     * Restart and remove find entries by name; nothing stops two gateways from sharing a name, and
     * then only the first one is reached.
     */
    @Persist
    private final List<Py4jGatewayServer> gateways = new ArrayList<>();
    /**
     * Serves both as a gateway name and as a callback address: a gateway with this name binds
     * loopback, and any other name binds the main network interface.
     */
    private static final String LOCALHOST_NAME = "default-localhost";

    public Py4JServer() {
        super("py4j-server", AgentInfo.AgentType.SERVICE);
    }

    /**
     * Starts the server as an agent: once on the bus, it opens its gateways.
     *
     * @param args not used
     */
    public static void main(String[] args) {
        new Py4JServer().startAgent();
    }

    /**
     * Each stopServer also rebuilds an unstarted server, so the gateways stay in the list, ready
     * for a later start.
     */
    @Override
    public void shutdown() {
        for (Py4jGatewayServer gw : gateways) {
            gw.stopServer();
        }
    }

    @Override
    public void start() {
        // Loading must come first because it fills gateways, and only an empty list after loading
        // creates the default gateway.
        getAgentPersistenceService().load();
        try {
            if (gateways.isEmpty()) {
                // The default gateway uses py4j's default ports, with loopback at both ends, and
                // createGateway persists it.
                createGateway();
            } else {
                for (Py4jGatewayServer server : gateways) {
                    server.startServer();
                }
            }
        } catch (UnknownHostException uhe) {
            throw new RuntimeException(uhe);
        }
    }

    @Command
    public void createGateway() throws UnknownHostException {
        createGateway(LOCALHOST_NAME, GatewayServer.DEFAULT_PORT, LOCALHOST_NAME, GatewayServer.DEFAULT_PYTHON_PORT);
    }

    @Command(description = "starts a gateway")
    public void createGateway(@Argument(description = "the name of this gateway") String name, @Argument(description = "the listening port") int port, @Argument(description = "the python client's callback address") String callbackAddress, @Argument(description = "the python client's callback port") int callbackPort) throws UnknownHostException {
        // The gateway is started before it is added, so if building or starting throws, neither
        // the list nor the persisted state changes.
        Py4jGatewayServer gateway = new Py4jGatewayServer(name, port, callbackAddress, callbackPort);
        gateway.startServer();
        gateways.add(gateway);
        getAgentPersistenceService().persistNow();
    }

    @Command(description = "restart a gateway")
    public void restartGateway(@Argument(description = "the name of the gateway") String name) {
        for (Py4jGatewayServer server : gateways) {
            if (server.getName().equals(name)) {
                server.stopServer();
                server.startServer();
                return;
            }
        }
        throw new IllegalArgumentException("No Gateway is available with name " + name);
    }

    @Command(description = "remove a gateway")
    public void removeGateway(@Argument(description = "the name of the gateway") String name) {
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // being walked.
        Iterator<Py4jGatewayServer> iter = gateways.iterator();
        while (iter.hasNext()) {
            Py4jGatewayServer server = iter.next();
            if (server.getName().equals(name)) {
                server.stopServer();
                iter.remove();
                // Persisting right away keeps the removed gateway from coming back on the next
                // start.
                getAgentPersistenceService().persistNow();
                return;
            }
        }
        throw new IllegalArgumentException("No Gateway is available with name " + name);
    }

    @Command
    public String listGateways() {
        StringBuilder sb = new StringBuilder();
        if (gateways.isEmpty()) {
            sb.append("No gateways are currently available");
        } else {
            for (Py4jGatewayServer gw : gateways) {
                // Each gateway takes one line ending in a newline, and the line includes its token
                // when it has one.
                sb.append(gw.toPrettyString()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Wrapper around a py4j GatewayServer, also serving as its entry point.
     */
    public static class Py4jGatewayServer {

        /**
         * Replaced by a new, unstarted instance on every stopServer.
         */
        private GatewayServer server;
        private InetAddress address;
        /**
         * Kept so the callback client can be pointed back here when a Python client initializes
         * its environment.
         */
        private InetAddress callbackAddress;

        /**
         * Holds every setting as a string; together with the optional token, it is all that a
         * rebuild reads and all that toString writes.
         */
        private final Map<String, String> parameters = new HashMap<>();

        private static final String NAME = "name";
        private static final String SERVER_PORT = "serverPort";
        private static final String CALLBACK_ADDRESS = "callbackAddress";
        private static final String CALLBACK_PORT = "callbackPort";
        private static final String AUTH_TOKEN = "authToken";

        // persistence
        public Py4jGatewayServer(String stringRepresentation) {
            // The map must hold name, serverPort, callbackAddress and callbackPort; if a port is
            // missing, Integer.valueOf throws a NumberFormatException.
            @SuppressWarnings("unchecked")
            Map<String, String> pars = (Map<String, String>) InputConversionEngine.convertArgToType(stringRepresentation, Map.class);
            // Keeps the gateway's token, so that its clients still get in after a restart.
            parameters.putAll(pars);
            initializeServer(pars.get(NAME), Integer.valueOf(pars.get(SERVER_PORT)), pars.get(CALLBACK_ADDRESS), Integer.valueOf(pars.get(CALLBACK_PORT)));
        }

        // default
        Py4jGatewayServer() throws UnknownHostException {
            this(LOCALHOST_NAME, GatewayServer.DEFAULT_PORT, LOCALHOST_NAME, GatewayServer.DEFAULT_PYTHON_PORT);
        }

        Py4jGatewayServer(String name, int port, String callbackAddress, int callbackPort) {
            initializeServer(name, port, callbackAddress, callbackPort);
        }

        private void initializeServer(String name, int port, String callbackAddress, int callbackPort) {
            // A failure to resolve either address comes out as a RuntimeException from whichever
            // constructor is running.
            address = getGatewayAddress(name);
            this.callbackAddress = getCallbackAddress(callbackAddress);
            // A gateway on the network answers only the clients that first send its token, which
            // listGateways shows.
            if (!name.equals(LOCALHOST_NAME)) {
                // computeIfAbsent keeps a token that was loaded or created before a stop; 32
                // random bytes encode to 44 Base64 characters, the last one an '=' pad.
                parameters.computeIfAbsent(AUTH_TOKEN, k -> {
                    byte[] token = new byte[32];
                    new SecureRandom().nextBytes(token);
                    return Base64.getEncoder().encodeToString(token);
                });
            }
            // The token has to be in parameters before this line because the builder reads it; for
            // loopback gateways the key is absent, so null is passed. This object is handed in as
            // the entry point.
            server = new GatewayServer.GatewayServerBuilder(this).javaPort(port).javaAddress(address)
                    .callbackClient(callbackPort, this.callbackAddress).authToken(parameters.get(AUTH_TOKEN)).build();
            // These are stored after the build; on a rebuild from stopServer they overwrite the
            // same values.
            parameters.put(NAME, name);
            parameters.put(SERVER_PORT, String.valueOf(port));
            parameters.put(CALLBACK_ADDRESS, callbackAddress);
            parameters.put(CALLBACK_PORT, String.valueOf(callbackPort));
        }

        private InetAddress getGatewayAddress(String name) {
            try {
                if (name.equals(LOCALHOST_NAME)) {
                    return InetAddress.getLoopbackAddress();
                } else {
                    // The name is not resolved here: any non-default name binds the first address
                    // listed for the main interface, which can be IPv4 or IPv6.
                    return NetworkInterface.getByName(NetworkUtilities.getMainInterfaceName()).getInterfaceAddresses().get(0).getAddress();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        private InetAddress getCallbackAddress(String name) {
            try {
                if (name.equals(LOCALHOST_NAME)) {
                    return InetAddress.getLoopbackAddress();
                } else {
                    // A non-default callback address is a host name or an IP literal, resolved
                    // when the server is built.
                    return InetAddress.getByName(name);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        public String getName() {
            return parameters.get(NAME);
        }

        public int getPort() {
            // Parsed back from the stored string, so "8080" becomes 8080.
            return Integer.valueOf(parameters.get(SERVER_PORT));
        }

        private void startServer() {
            server.start();
            // Prints the address and port read back from the py4j server, along with its callback
            // end.
            System.out.println("Started Gateway Server on " + server.getAddress() + ":" + server.getPort() + " and callback " + server.getCallbackClient().getAddress() + " " + server.getCallbackClient().getPort());
        }

        private void stopServer() {
            server.shutdown();
            // A GatewayServer started again after its shutdown never answers: the next start
            // takes a new one.
            initializeServer(getName(), getPort(), parameters.get(CALLBACK_ADDRESS), Integer.valueOf(parameters.get(CALLBACK_PORT)));
        }

        @Override
        public String toString() {
            // Produces the string that the persistence constructor turns back into a map, token
            // included.
            return TypeUtils.stringify(parameters);
        }

        public String toPrettyString() {
            return getName() + " Java(" + server.getAddress() + ":" + server.getPort() + ") -> Python(" + server.getCallbackClient().getAddress() + " " + server.getCallbackClient().getPort() + ")"
                    + (parameters.containsKey(AUTH_TOKEN) ? " token " + parameters.get(AUTH_TOKEN) : "");
        }

        // methods delegated to CCS for python clients
        public void initializeScriptingEnvironment() throws UnknownHostException {
            // Points the callback client back at the stored callback address and port before CCS
            // sets up the environment.
            server.resetCallbackClient(callbackAddress, Integer.valueOf(parameters.get(CALLBACK_PORT)));
            CCS.initializeScriptingEnvironment();
        }

        public void shutdownScriptingEnvironment() throws Exception {
            CCS.shutdownScriptingEnvironment();
        }

        public ScriptingSubsystemWrapper attachSubsystem(String target) {
            return CCS.attachSubsystem(target);
        }

        /**
         * This and the other delegates call static CCS methods, so they are not tied to this
         * gateway and apply the same way through every gateway.
         */
        public void setThrowExceptions(boolean throwExceptions) {
            CCS.setThrowExceptions(throwExceptions);
        }

        public boolean getThrowExceptions() {
            return CCS.getThrowExceptions();
        }

        public void addStatusBusListener(ScriptingStatusBusListener listener) {
            CCS.addStatusBusListener(listener);
        }

        public void addStatusBusListener(ScriptingStatusBusListener listener, ScriptingStatusBusMessageFilter filter) {
            CCS.addStatusBusListener(listener, filter);
        }

        public void removeStatusBusListener(ScriptingStatusBusListener listener) {
            CCS.removeStatusBusListener(listener);
        }

        /**
         * Hands the caller the Future that CCS returns, without waiting on it.
         */
        public Future<ScriptingStatusBusMessage> startListeningForStatusBusMessage(ScriptingStatusBusMessageFilter filter, Duration timeout) {
            return CCS.startListeningForStatusBusMessage(filter, timeout);
        }
    }
}
