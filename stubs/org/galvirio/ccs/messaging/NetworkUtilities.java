/*
 * Stand-in for the control framework's NetworkUtilities (see README, stubs/).
 */
package org.galvirio.ccs.messaging;

/**
 * What this machine's network is made of.
 */
public class NetworkUtilities {

    /**
     * The system property naming the main network interface ("lo" for loopback).
     */
    public static final String INTERFACE_PROPERTY = "org.galvirio.ccs.network.interface";

    public static String getMainInterfaceName() {
        return System.getProperty(INTERFACE_PROPERTY, "eth0");
    }
}
