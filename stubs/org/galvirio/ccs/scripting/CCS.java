/*
 * Stand-in for the control framework's scripting layer (see README, stubs/).
 */
package org.galvirio.ccs.scripting;

import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;

/**
 * The scripting environment of this process: one scripting agent on the bus, through which
 * scripts send commands and hear status messages.
 */
public class CCS {

    /**
     * How long a script waits for the answer to a command.
     */
    static final long COMMAND_TIMEOUT_MILLIS = 60000;

    private static Agent agent;
    private static volatile SynchronousCommandAgent commandAgent;
    private static volatile boolean throwExceptions = true;
    /**
     * Listeners by identity: those of Python clients are proxies that pass hashCode and equals on
     * to Python.
     */
    private static final Map<ScriptingStatusBusListener, ScriptingStatusBusMessageFilter> listeners = new IdentityHashMap<>();

    /**
     * Joins the scripting agent to the bus, unless it is there already.
     */
    public static synchronized void initializeScriptingEnvironment() {
        if (agent == null) {
            agent = new Agent("scripting-" + ProcessHandle.current().pid(), AgentInfo.AgentType.CONSOLE);
            agent.getMessagingAccess().addStatusMessageListener(message -> {
                ScriptingStatusBusMessage scriptingMessage = new ScriptingStatusBusMessage(message);
                Map<ScriptingStatusBusListener, ScriptingStatusBusMessageFilter> current;
                synchronized (listeners) {
                    current = new IdentityHashMap<>(listeners);
                }
                current.forEach((listener, filter) -> {
                    if (filter.accept(scriptingMessage)) {
                        listener.onStatusBusMessage(scriptingMessage);
                    }
                });
            });
            agent.startAgent();
            commandAgent = new SynchronousCommandAgent(agent.getMessagingAccess());
        }
    }

    /**
     * Makes the scripting agent leave the bus.
     */
    public static synchronized void shutdownScriptingEnvironment() throws Exception {
        if (agent != null) {
            agent.shutdownAgent();
            agent = null;
            commandAgent = null;
        }
    }

    public static ScriptingSubsystemWrapper attachSubsystem(String target) {
        return new ScriptingSubsystemWrapper(target);
    }

    static Object invoke(CommandRequest request) throws Exception {
        SynchronousCommandAgent commands = commandAgent;
        if (commands == null) {
            throw new IllegalStateException("the scripting environment is not initialized");
        }
        return commands.invoke(request, COMMAND_TIMEOUT_MILLIS);
    }

    /**
     * @param throwExceptions true if a command's exception is thrown to the script, false if it
     * is returned
     */
    public static void setThrowExceptions(boolean throwExceptions) {
        CCS.throwExceptions = throwExceptions;
    }

    public static boolean getThrowExceptions() {
        return throwExceptions;
    }

    public static void addStatusBusListener(ScriptingStatusBusListener listener) {
        addStatusBusListener(listener, null);
    }

    /**
     * @param filter the messages the listener is given; null for all
     */
    public static void addStatusBusListener(ScriptingStatusBusListener listener, ScriptingStatusBusMessageFilter filter) {
        synchronized (listeners) {
            listeners.put(listener, filter == null ? message -> true : filter);
        }
    }

    public static void removeStatusBusListener(ScriptingStatusBusListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * @param filter the messages awaited; null for any
     * @return completed by the first status message that the filter accepts, failed with a
     * TimeoutException when none came within the timeout
     */
    public static Future<ScriptingStatusBusMessage> startListeningForStatusBusMessage(ScriptingStatusBusMessageFilter filter, Duration timeout) {
        CompletableFuture<ScriptingStatusBusMessage> first = new CompletableFuture<>();
        ScriptingStatusBusListener listener = first::complete;
        addStatusBusListener(listener, filter);
        first.orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS).whenComplete((message, ex) -> removeStatusBusListener(listener));
        return first;
    }
}
