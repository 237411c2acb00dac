/*
 * Stand-in for the control framework's BusMaster (see README, stubs/).
 */
package org.galvirio.ccs;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A subsystem that drives the bus, a console unless another type is given.
 */
public class BusMaster extends Subsystem {

    public BusMaster(String name) {
        this(name, AgentInfo.AgentType.CONSOLE);
    }

    public BusMaster(String name, AgentInfo.AgentType type) {
        super(name, type == null ? AgentInfo.AgentType.CONSOLE : type);
    }
}
