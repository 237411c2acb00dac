/*
 * Stand-in for the control framework's AgentInfo (see README, stubs/).
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Identifies an agent on the bus. Two AgentInfo with the same name are the same agent.
 */
public class AgentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum AgentType {
        CONSOLE, WORKER, SERVICE
    }

    private final String name;
    private final AgentType type;
    private final Map<String, String> properties = new HashMap<>();

    /**
     * @param agentDescription the "agentDescription" property: the simple name of the agent's class
     */
    public AgentInfo(String name, AgentType type, String agentDescription) {
        this.name = name;
        this.type = type;
        properties.put("agentDescription", agentDescription);
    }

    public String getName() {
        return name;
    }

    public String getAgentProperty(String property) {
        return properties.get(property);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AgentInfo && ((AgentInfo) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + type + ")";
    }
}
