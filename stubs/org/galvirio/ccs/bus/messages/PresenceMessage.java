/*
 * Stand-in for the control framework's presence messages (see README, stubs/).
 */
package org.galvirio.ccs.bus.messages;

import java.util.Map;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.Dictionary;

/**
 * An agent joining the bus, with its command dictionaries by target, or leaving it.
 */
public class PresenceMessage extends BusMessage {

    private static final long serialVersionUID = 1L;

    private final AgentInfo agentInfo;
    private final Map<String, Dictionary> dictionaries;
    private final boolean joined;

    public PresenceMessage(AgentInfo agentInfo, Map<String, Dictionary> dictionaries, boolean joined) {
        super(null);
        this.agentInfo = agentInfo;
        this.dictionaries = dictionaries;
        this.joined = joined;
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public Map<String, Dictionary> getDictionaries() {
        return dictionaries;
    }

    public boolean isJoined() {
        return joined;
    }
}
