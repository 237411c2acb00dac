/*
 * Exercises Py4JServer's gateway entry point, Py4jGatewayServer, with a DummySubsystem and a
 * Py4JServer started once in this process on a fresh relay. The first test speaks py4j's text
 * protocol to the default gateway on loopback port 25333, as a Python script would; the others
 * build the entry point directly and call its methods. initializeScriptingEnvironment puts a
 * scripting agent on the bus, which scriptingAgentOnTheBus detects by its name prefix.
 */
package org.galvirio.ccs.subsystems.console.py4j;

import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.galvirio.ccs.messaging.TestBus;
import org.galvirio.ccs.scripting.ScriptingStatusBusListener;
import org.galvirio.ccs.scripting.ScriptingSubsystemWrapper;
import org.galvirio.ccs.services.AgentPersistenceService;
import org.galvirio.ccs.subsystems.console.DummySubsystem;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway's entry point, called as Python clients call it, on a bus with a DummySubsystem.
 */
public class ScriptingEntryPointTest {

    private static Py4JServer server;

    @BeforeClass
    public static void startDummyAndServer() throws Exception {
        System.setProperty(AgentPersistenceService.FOLDER_PROPERTY, Files.createTempDirectory("scripting").toString());
        TestBus.start();
        new DummySubsystem().start();
        server = new Py4JServer();
        server.startAgent();
    }

    @AfterClass
    public static void stopServer() {
        server.shutdownAgent();
    }

    private static boolean scriptingAgentOnTheBus() {
        // Checks for any connected agent whose listing contains scripting-, without needing its
        // full name.
        return server.getMessagingAccess().getAgentPresenceManager().listConnectedAgents().toString().contains("scripting-");
    }

    @Test
    public void aPythonClientSendsCommandsAndHearsStatusThroughTheDefaultGateway() throws Exception {
        try (Py4jClient client = new Py4jClient(InetAddress.getLoopbackAddress(), 25333)) {
            // No authenticate call comes first, and the default gateway is expected to answer
            // anyway.
            Assert.assertEquals("!yv", client.send("c", "t", "initializeScriptingEnvironment"));
            Assert.assertTrue(scriptingAgentOnTheBus());
            // substring(3) drops !yr from a reference answer, leaving the object id used below as
            // a target or argument.
            String wrapper = client.send("c", "t", "attachSubsystem", "sdummy").substring(3);
            // Creates an Object array of length 1, then sets its element 0 to the integer 1,
            // giving the arguments for sleep.
            String args = client.send("a", "c", "sjava.lang.Object", "i1").substring(3);
            client.send("a", "s", args, "i0", "i1");
            // sendCommand returns null, n, for the void sleep.
            Assert.assertEquals("!yn", client.send("c", wrapper, "sendCommand", "ssleep", "r" + args));
            // A static call on java.time.Duration builds a 5 second limit; the filter passed next
            // is null, n.
            String duration = client.send("c", "z:java.time.Duration", "ofSeconds", "L5").substring(3);
            String future = client.send("c", "t", "startListeningForStatusBusMessage", "n", "r" + duration).substring(3);
            // get blocks until a status message arrives or the 5 seconds pass; the dummy is
            // expected as its origin.
            String message = client.send("c", future, "get").substring(3);
            Assert.assertEquals("!ysdummy", client.send("c", message, "getOrigin"));
            Assert.assertEquals("!yv", client.send("c", "t", "shutdownScriptingEnvironment"));
        }
        // Leaving the bus takes a moment to show in the presence list.
        Thread.sleep(300);
        Assert.assertFalse(scriptingAgentOnTheBus());
    }

    @Test
    public void aCommandExceptionIsThrownOrReturned() throws Exception {
        // Called directly, without a gateway or socket in between.
        Py4JServer.Py4jGatewayServer entryPoint = new Py4JServer.Py4jGatewayServer();
        entryPoint.initializeScriptingEnvironment();
        ScriptingSubsystemWrapper dummy = entryPoint.attachSubsystem("dummy");
        try {
            // The conversion failure in the dummy surfaces here as a thrown
            // IllegalArgumentException carrying the same message.
            dummy.sendCommand("sleep", "abc");
            Assert.fail();
        } catch (IllegalArgumentException ex) {
            Assert.assertEquals("cannot convert abc to int", ex.getMessage());
        }
        // With throwing turned off, the refusal comes back as the returned value instead.
        entryPoint.setThrowExceptions(false);
        try {
            Assert.assertEquals("no command 'nothing' with 0 arguments", ((Exception) dummy.sendCommand("nothing")).getMessage());
        } finally {
            entryPoint.setThrowExceptions(true);
        }
    }

    @Test
    public void listenersHearWhatTheirFilterAcceptsUntilRemoved() throws Exception {
        Py4JServer.Py4jGatewayServer entryPoint = new Py4JServer.Py4jGatewayServer();
        entryPoint.initializeScriptingEnvironment();
        List<String> all = new CopyOnWriteArrayList<>();
        List<String> refused = new CopyOnWriteArrayList<>();
        ScriptingStatusBusListener allListener = m -> all.add(m.getOrigin());
        entryPoint.addStatusBusListener(allListener);
        // This listener's filter refuses every message, so it must never be called.
        entryPoint.addStatusBusListener(m -> refused.add(m.getOrigin()), m -> false);
        for (int i = 0; i < 30 && all.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Assert.assertEquals("dummy", all.get(0));
        entryPoint.removeStatusBusListener(allListener);
        // The short sleep lets a delivery already under way finish before clearing, so only what
        // arrives after the removal counts.
        Thread.sleep(100);
        all.clear();
        // Going 1.5 seconds with nothing for allListener shows that the removal took effect.
        Thread.sleep(1500);
        Assert.assertEquals(List.of(), all);
        Assert.assertEquals(List.of(), refused);
    }

    @Test
    public void waitingForAMessageThatNoneMatchesTimesOut() throws Exception {
        Py4JServer.Py4jGatewayServer entryPoint = new Py4JServer.Py4jGatewayServer();
        entryPoint.initializeScriptingEnvironment();
        try {
            // A filter that never matches and a 300 ms limit: get fails with an ExecutionException
            // caused by a TimeoutException.
            entryPoint.startListeningForStatusBusMessage(m -> false, Duration.ofMillis(300)).get();
            Assert.fail();
        } catch (ExecutionException ex) {
            Assert.assertTrue(ex.getCause() instanceof TimeoutException);
        }
    }
}
