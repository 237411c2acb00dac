/*
 * Stand-in for the control framework's Subsystem (see README, stubs/).
 */
package org.galvirio.ccs;

import java.util.Map;
import java.util.TreeMap;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandCategory;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.services.AgentPersistenceService;

/**
 * An agent that publishes status and alarms, with the commands of every subsystem: a
 * configuration context of its own (parameters changed, shown as saved under a name and tag, or
 * dropped) and signals.
 */
public class Subsystem extends Agent {

    private final Map<String, String> configurationContext = new TreeMap<>();

    public Subsystem(String name, AgentInfo.AgentType type) {
        super(name, type);
    }

    /**
     * Joins the bus, then runs doStart.
     */
    public void start() {
        startAgent();
        doStart();
    }

    /**
     * What the subsystem does once on the bus: nothing unless overridden.
     */
    public void doStart() {
    }

    public void publishStatus(String key, Object value) {
        getMessagingAccess().send(new StatusMessage(key, value));
    }

    public void raiseAlarm(String message) {
        publishStatus("alarm", message);
    }

    public AgentPersistenceService getAgentPersistenceService() {
        return new AgentPersistenceService(this);
    }

    @Command(description = "sets a new parameter value in the configuration context", type = CommandType.CONFIGURATION, category = CommandCategory.CORE)
    public synchronized String change(String parameterName, String value) {
        configurationContext.put(parameterName, value);
        return configurationContext.toString();
    }

    @Command(description = "saves the configuration context under a configuration name and tag", type = CommandType.CONFIGURATION, category = CommandCategory.CORE)
    public synchronized void register(String configName, String tag) {
        String key = tag.isEmpty() ? configName : configName + ":" + tag;
        System.out.println(getAgentInfo().getName() + ": configuration " + key + " saved " + configurationContext);
    }

    @Command(description = "drops the changes of the configuration context", type = CommandType.CONFIGURATION, category = CommandCategory.CORE)
    public synchronized void dropConfigurationContext() {
        configurationContext.clear();
    }

    @Command(description = "sends a signal", category = CommandCategory.CORE)
    public void sendSignal(String signal) {
        System.out.println(getAgentInfo().getName() + ": received signal " + signal);
    }

    @Command(description = "sends a signal, with the delay within which it is expected to act", category = CommandCategory.CORE)
    public void sendSignal(String signal, int expectedMaxDelay) {
        System.out.println(getAgentInfo().getName() + ": received signal " + signal + " (expected max delay " + expectedMaxDelay + ")");
    }
}
