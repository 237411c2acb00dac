/*
 * Starts Py4JServer agents in this process and drives their gateway commands from a console agent
 * through SynchronousCommandAgent, on a relay set to the loopback interface. Each test gets a new
 * persistence folder, so gateways saved by one test do not reappear in another, while the two
 * servers within one test share a folder. Gateways are checked through the text of listGateways
 * and, in the first test, by connecting to one with Py4jClient.
 */
package org.galvirio.ccs.subsystems.console.py4j;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.messaging.NetworkUtilities;
import org.galvirio.ccs.messaging.TestBus;
import org.galvirio.ccs.services.AgentPersistenceService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Py4JServer started as its main starts it, its commands sent through the bus.
 */
public class Py4JServerTest {

    private static SynchronousCommandAgent commands;

    @BeforeClass
    public static void joinTheBus() throws Exception {
        // Set before the relay starts and the console joins, so they use the interface named lo.
        System.setProperty(NetworkUtilities.INTERFACE_PROPERTY, "lo");
        TestBus.start();
        Agent console = new Agent("py4jConsole", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        commands = new SynchronousCommandAgent(console.getMessagingAccess());
    }

    @Before
    public void persistInANewFolder() throws Exception {
        System.setProperty(AgentPersistenceService.FOLDER_PROPERTY, Files.createTempDirectory("py4j-server").toString());
    }

    /**
     * Sends the command to py4j-server and waits up to 5000 ms. A void command returns null, and a
     * failing one returns its exception, which the refusal test casts.
     */
    private static Object run(String command, Object... args) throws Exception {
        return commands.invoke(new CommandRequest("py4j-server", command, args), 5000);
    }

    @Test
    public void gatewaysAreCreatedRestartedAndRemovedThroughTheBus() throws Exception {
        Py4JServer server = new Py4JServer();
        server.startAgent();
        try {
            // The default gateway: Java side on 25333, Python side on 25334.
            Assert.assertEquals("default-localhost Java(localhost/127.0.0.1:25333) -> Python(localhost/127.0.0.1 25334)\n", run("listGateways"));
            // gw2 listens on 25335 and calls back on 25336, with default-localhost passed as its
            // address argument.
            Assert.assertNull(run("createGateway", "gw2", 25335, "default-localhost", 25336));
            // The second line of the listing is gw2, after the default gateway.
            String gw2 = ((String) run("listGateways")).split("\n")[1];
            Assert.assertTrue(gw2, gw2.startsWith("gw2 Java("));
            Assert.assertNull(run("restartGateway", "gw2"));
            InetAddress address = NetworkInterface.getByName("lo").getInterfaceAddresses().get(0).getAddress();
            try (Py4jClient client = new Py4jClient(address, 25335)) {
                // Without authentication the gateway answers a call with a py4j error, whose
                // answer starts with !x.
                Assert.assertTrue(client.send("c", "t", "getThrowExceptions").startsWith("!x"));
            }
            try (Py4jClient client = new Py4jClient(address, 25335)) {
                // The token is whatever follows " token ", a 7-character marker, in the listing.
                // !yv is py4j's success with no value, and after it the same call returns the
                // boolean true.
                Assert.assertEquals("!yv", client.authenticate(gw2.substring(gw2.indexOf(" token ") + 7)));
                Assert.assertEquals("!ybtrue", client.send("c", "t", "getThrowExceptions"));
            }
            Assert.assertNull(run("removeGateway", "gw2"));
            Assert.assertFalse(((String) run("listGateways")).contains("gw2"));
            // The removed gateway's port is free again.
            Assert.assertNull(run("createGateway", "gw2", 25335, "default-localhost", 25336));
            Assert.assertNull(run("removeGateway", "gw2"));
        } finally {
            server.shutdownAgent();
        }
    }

    @Test
    public void anUnknownGatewayNameIsRefused() throws Exception {
        Py4JServer server = new Py4JServer();
        server.startAgent();
        try {
            // The exception comes back as the command's result rather than being thrown, and its
            // message names the gateway.
            Assert.assertEquals("No Gateway is available with name gw9", ((Exception) run("restartGateway", "gw9")).getMessage());
            Assert.assertEquals("No Gateway is available with name gw9", ((Exception) run("removeGateway", "gw9")).getMessage());
        } finally {
            server.shutdownAgent();
        }
    }

    @Test
    public void persistedGatewaysComeBackOnANewStart() throws Exception {
        Py4JServer server = new Py4JServer();
        server.startAgent();
        // gw3 is saved in this test's folder when it is created. The second server, started in the
        // same folder, must list it again.
        run("createGateway", "gw3", 25337, "default-localhost", 25338);
        String created = (String) run("listGateways");
        server.shutdownAgent();
        server = new Py4JServer();
        server.startAgent();
        try {
            String gateways = (String) run("listGateways");
            Assert.assertTrue(gateways, gateways.startsWith("default-localhost Java(localhost/127.0.0.1:25333)"));
            Assert.assertTrue(gateways, gateways.contains("\ngw3 Java(") && gateways.contains(":25337) -> Python(localhost/127.0.0.1 25338) token "));
            // The whole listing, token included, must match what the first server showed.
            Assert.assertEquals(created, gateways);
        } finally {
            server.shutdownAgent();
        }
    }
}
