/*
 * Stand-in for the control framework's AgentPresenceManager (see README, stubs/).
 */
package org.galvirio.ccs.messaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.PresenceMessage;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.services.AgentCommandDictionaryService.AgentCommandDictionaryEvent;
import org.galvirio.ccs.services.AgentCommandDictionaryService.AgentCommandDictionaryListener;

/**
 * The agents on the bus, this one included, with their command dictionaries, as the relay told of
 * them.
 */
public class AgentPresenceManager {

    private final Map<AgentInfo, Map<String, Dictionary>> agents = new LinkedHashMap<>();
    private final List<AgentCommandDictionaryListener> listeners = new ArrayList<>();

    public synchronized List<AgentInfo> listConnectedAgents() {
        return new ArrayList<>(agents.keySet());
    }

    /**
     * The list is kept current as agents join and leave, so there is nothing to wait for.
     *
     * @param timeoutMillis how long the caller would wait
     */
    public List<AgentInfo> listConnectedAgents(int timeoutMillis) {
        return listConnectedAgents();
    }

    /**
     * The stand-in knows of no agent beyond those connected.
     *
     * @param timeoutMillis how long the caller would wait
     */
    public List<AgentInfo> listAgents(int timeoutMillis) {
        return listConnectedAgents();
    }

    public synchronized void update(PresenceMessage presence) {
        AgentCommandDictionaryEvent.EventType type = AgentCommandDictionaryEvent.EventType.REMOVED;
        if (presence.isJoined()) {
            agents.put(presence.getAgentInfo(), presence.getDictionaries());
            type = AgentCommandDictionaryEvent.EventType.ADDED;
        } else {
            agents.remove(presence.getAgentInfo());
        }
        for (AgentCommandDictionaryListener listener : listeners) {
            listener.commandDictionaryUpdate(new AgentCommandDictionaryEvent(type, presence.getAgentInfo(), presence.getDictionaries()));
        }
    }

    /**
     * The listener hears at once of every dictionary on the bus, then of every change.
     */
    public synchronized void addAgentCommandDictionaryListener(AgentCommandDictionaryListener listener) {
        for (Map.Entry<AgentInfo, Map<String, Dictionary>> e : agents.entrySet()) {
            listener.commandDictionaryUpdate(new AgentCommandDictionaryEvent(AgentCommandDictionaryEvent.EventType.ADDED, e.getKey(), e.getValue()));
        }
        listeners.add(listener);
    }
}
