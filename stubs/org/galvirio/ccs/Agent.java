/*
 * Stand-in for the control framework's Agent (see README, stubs/).
 */
package org.galvirio.ccs;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.PresenceMessage;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.services.AgentCommandDictionaryService;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;

/**
 * A member of the bus. It joins the bus on startAgent, with its AgentInfo and its command
 * dictionary under its own name, runs each command request addressed to it as its public method
 * of that name and argument count, and leaves on shutdownAgent.
 */
public class Agent {

    private final AgentInfo agentInfo;
    private final AgentMessagingLayer messagingAccess;

    public Agent(String name, AgentInfo.AgentType type) {
        agentInfo = new AgentInfo(name, type, getClass().getSimpleName());
        messagingAccess = new AgentMessagingLayer(name, request -> new Thread(() -> execute(request)).start());
    }

    /**
     * Joins the bus, then runs HasLifecycle.start() of an agent that has it.
     */
    public void startAgent() {
        String name = agentInfo.getName();
        messagingAccess.connect(new PresenceMessage(agentInfo, Map.of(name, new Dictionary(getClass())), true));
        System.out.println(name + " joined the bus");
        if (this instanceof HasLifecycle) {
            ((HasLifecycle) this).start();
        }
    }

    /**
     * Runs HasLifecycle.shutdown() of an agent that has it, then leaves the bus.
     */
    public void shutdownAgent() {
        if (this instanceof HasLifecycle) {
            ((HasLifecycle) this).shutdown();
        }
        messagingAccess.disconnect();
    }

    public AgentMessagingLayer getMessagingAccess() {
        return messagingAccess;
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    /**
     * The agent's services: the stand-in has AgentCommandDictionaryService.
     */
    public <T> T getAgentService(Class<T> serviceClass) {
        return serviceClass.cast(new AgentCommandDictionaryService(messagingAccess.getAgentPresenceManager()));
    }

    /**
     * Runs the request, its arguments converted to the method's parameter types, and answers its
     * sender with the return value or the exception thrown; refuses a request it cannot run.
     */
    private void execute(CommandRequest request) {
        String name = agentInfo.getName();
        Object[] args = request.getArguments();
        Method method = null;
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(request.getCommand()) && m.getParameterCount() == args.length) {
                method = m;
                break;
            }
        }
        String refusal = !request.getDestination().equals(name) ? "no target " + request.getDestination()
                : method == null ? "no command '" + request.getCommand() + "' with " + args.length + " arguments" : null;
        if (refusal != null) {
            System.out.println(name + ": refused " + request + " from " + request.getOrigin() + ": " + refusal);
            messagingAccess.send(new CommandNack(request, refusal));
            return;
        }
        System.out.println(name + ": running " + request + " from " + request.getOrigin());
        Object result;
        try {
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                    args[i] = InputConversionEngine.convertArgToType(String.valueOf(args[i]), types[i]);
                }
            }
            result = method.invoke(this, args);
        } catch (InvocationTargetException ex) {
            result = ex.getCause();
        } catch (Exception ex) {
            result = ex;
        }
        messagingAccess.send(new CommandResult(request, result));
    }
}
