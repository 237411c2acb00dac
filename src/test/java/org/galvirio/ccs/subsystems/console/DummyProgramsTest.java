/*
 * Checks the dummy programs against each other on one relay in this process. A listener agent
 * records the status messages the DummySubsystem publishes. DummyConsole's main runs on a daemon
 * thread and sends requests, and the dummy prints its refusals to System.out.
 */
package org.galvirio.ccs.subsystems.console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.TestBus;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test programs on one bus: DummySubsystem publishing, DummyConsole sending to it.
 */
public class DummyProgramsTest {

    /**
     * A set, so repeated publications of the same status do not grow it; concurrent, since the
     * listener is called on bus threads.
     */
    private static final Set<String> heard = ConcurrentHashMap.newKeySet();

    @BeforeClass
    public static void startDummyAndListener() throws Exception {
        TestBus.start();
        Agent listener = new Agent("listener", AgentInfo.AgentType.CONSOLE);
        listener.getMessagingAccess().addStatusMessageListener(m -> heard.add(m.toString()));
        listener.startAgent();
        new DummySubsystem().start();
    }

    @Test
    public void dummyStatusAndAlarmReachAListener() throws Exception {
        // Waits up to 5 seconds for two distinct messages; the set must then hold exactly these
        // two.
        for (int i = 0; i < 50 && heard.size() < 2; i++) {
            Thread.sleep(100);
        }
        Assert.assertEquals(Set.of("dummy : singledata = 12", "dummy : alarm = Sun has gone supernova"), heard);
    }

    @Test
    public void dummyConsoleCommandsArriveAtTheDummy() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swapped only while the console runs, and restored in finally so other tests print to the
        // real stream.
        System.setOut(new PrintStream(printed, true));
        try {
            Thread console = new Thread(() -> DummyConsole.main(new String[0]));
            console.setDaemon(true);
            console.start();
            // Waits up to 5 seconds for the refusal for dummy/unit2; the checks below expect all
            // three destinations to be refused.
            for (int i = 0; i < 50 && !printed.toString().contains("for dummy/unit2 from"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(out);
        }
        String dummyOutput = printed.toString();
        for (String destination : new String[]{"dummy", "dummy/unit1", "dummy/unit2"}) {
            // Agent prints each refusal as its name, refused, the request and its origin, so the
            // check covers both the request's text and the sender.
            Assert.assertTrue(dummyOutput, dummyOutput.contains("dummy: refused '' [] for " + destination + " from dummyConsole"));
        }
    }
}
