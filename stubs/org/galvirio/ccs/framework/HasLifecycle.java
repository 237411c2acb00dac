/*
 * Stand-in for the control framework's HasLifecycle (see README, stubs/).
 */
package org.galvirio.ccs.framework;

/**
 * An agent that does something once on the bus (start) and before it leaves (shutdown).
 */
public interface HasLifecycle {

    void start();

    void shutdown();
}
