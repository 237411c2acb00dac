/*
 * Integration test that sends a "ping" command from a console subsystem to a publishing subsystem
 * across a tunnel and checks that an ack, a result and status messages come back. Setup starts the
 * publisher, then a tunnel agent in server mode, then the console in client mode. Before each
 * agent starts, the setup changes the default bootstrap properties, so each agent reads the mode
 * in effect at that moment. Teardown stops the agents in reverse order.
 */
package org.galvirio.ccs.subsystem.shell;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapTestUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.CommandOriginator;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.tunnel.Tunnel;
import org.galvirio.ccs.test.subsystem.PublishSubsystem;

public class ConsoleOverTunnelTest extends CcsTestCaseTemplate {

    public ConsoleOverTunnelTest() {
        super("jgroups:udp_ccs:");
    }

    private PublishSubsystem publish;
    private Tunnel tunnel;
    private ConsoleCommandShell console;
    private Subsystem busMaster;

    @Before
    public void startAgents() {
        publish = new PublishSubsystem("publishSubs");
        publish.startAgent();
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.router.host", "localhost");
        // Set only while the server tunnel starts, then cleared before the console starts, so only
        // the server-mode agent sees the start-router setting.
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.tunnel.start.router", "true");
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.tunnel", "server");
        tunnel = new Tunnel();
        tunnel.startAgent();
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.tunnel.start.router", "");
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.tunnel", "client");
        busMaster = new Subsystem("consoleOverTunnel", AgentInfo.AgentType.CONSOLE);
        busMaster.startAgent();
        console = new ConsoleCommandShell(busMaster);
        // Clearing the mode and router host keeps later agents and tests from inheriting the
        // client-mode settings.
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.tunnel", "");
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.router.host", "");
    }

    @After
    public void stopAgents() throws Exception {
        busMaster.shutdownAgent();
        // Short pauses separate the shutdowns so each agent stops before the next one does.
        Thread.sleep(100);
        tunnel.shutdownAgent();
        Thread.sleep(100);
        publish.shutdownAgent();
    }

    @Test
    public void testExchange() throws Exception {
        TunnelClientListener listener = new TunnelClientListener();
        busMaster.getMessagingAccess().addStatusMessageListener(listener);
        // Gives the console time to connect and begin receiving status before the command is sent.
        Thread.sleep(2000);
        TunnelCommandOriginator originator = new TunnelCommandOriginator();
        CommandRequest request = new CommandRequest("publishSubs", "ping");
        busMaster.getMessagingAccess().sendCommandRequest(request, originator);
        // The assertions pass only if the replies arrive within this fixed two-second wait.
        Thread.sleep(2000);
        Assert.assertTrue(originator.gotAck);
        Assert.assertTrue(originator.gotResult);
        Assert.assertTrue(listener.nStatus > 0);
        // Keeps the agents running for twenty more seconds after the checks pass; this wait does
        // not affect the assertions.
        Thread.sleep(20000);
    }

    private class TunnelClientListener implements StatusMessageListener {

        /**
         * Incremented for every status message; the test only checks that it ends above zero.
         */
        volatile int nStatus = 0;

        @Override
        public void onStatusMessage(StatusMessage msg) {
            nStatus++;
        }
    }

    private class TunnelCommandOriginator implements CommandOriginator {

        /**
         * These flags are set by messaging callbacks and read by the test thread, hence volatile.
         */
        volatile boolean gotAck = false;
        volatile boolean gotResult = false;

        @Override
        public void processAck(CommandAck ack) {
            gotAck = true;
        }

        @Override
        public void processNack(CommandNack nack) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void processResult(CommandResult result) {
            gotResult = true;
        }

    }

}
