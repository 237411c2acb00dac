/*
 * Stand-in for the control framework's AgentCommandDictionaryService (see README, stubs/).
 */
package org.galvirio.ccs.services;

import java.util.Map;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.messaging.AgentPresenceManager;

/**
 * Tells of the command dictionaries of the agents on the bus.
 */
public class AgentCommandDictionaryService {

    private final AgentPresenceManager presenceManager;

    public AgentCommandDictionaryService(AgentPresenceManager presenceManager) {
        this.presenceManager = presenceManager;
    }

    /**
     * The listener hears at once (ADDED) of every dictionary seen so far, then of later ones.
     */
    public void addAgentCommandDictionaryListener(AgentCommandDictionaryListener listener) {
        presenceManager.addAgentCommandDictionaryListener(listener);
    }

    public interface AgentCommandDictionaryListener {

        void commandDictionaryUpdate(AgentCommandDictionaryEvent evt);
    }

    /**
     * An agent's dictionaries, by target, that came (ADDED) or went (REMOVED) with the agent.
     */
    public static class AgentCommandDictionaryEvent {

        public enum EventType {
            ADDED, REMOVED
        }

        private final EventType eventType;
        private final AgentInfo agentInfo;
        private final Map<String, Dictionary> dictionary;

        public AgentCommandDictionaryEvent(EventType eventType, AgentInfo agentInfo, Map<String, Dictionary> dictionary) {
            this.eventType = eventType;
            this.agentInfo = agentInfo;
            this.dictionary = dictionary;
        }

        public EventType getEventType() {
            return eventType;
        }

        public AgentInfo getAgentInfo() {
            return agentInfo;
        }

        public Map<String, Dictionary> getDictionary() {
            return dictionary;
        }
    }
}
