/*
 * Tests a Jython console that accepts script sessions over sockets. One console is started for the
 * whole class, with a connection cap set through a system property. Around each test, the
 * scripting environment and fresh echo and publish subsystems are started and then stopped. The
 * tests open named socket connections, run script files through them and compare the replies. They
 * also check that a connection beyond the cap is refused and that command-line arguments pass
 * through parsing unchanged.
 */
package org.galvirio.ccs.subsystems.console.jython;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.scripting.CCS;
import org.galvirio.ccs.scripting.ScriptingSubsystemWrapper;
import org.galvirio.ccs.test.subsystem.EchoSubsystem;
import org.galvirio.ccs.test.subsystem.PublishSubsystem;

public class TestJythonInterpreter extends CcsTestCaseTemplate {
    /**
     * Static, so every test shares one console; it is started in setUpClass and shut down in
     * tearDownClass.
     */
    private static JythonInterpreterConsole interpreterConsole;
    private EchoSubsystem echoSub;
    private PublishSubsystem publishSub;
    private ScriptingSubsystemWrapper echoSubWrapper;
    private ScriptingSubsystemWrapper publishSubWrapper;

    public TestJythonInterpreter() {
        super();
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The property is set before the console is created, and testMaxNumberOfSocketConnections
        // relies on this cap of two.
        System.setProperty("org.galvirio.ccs.subsystem.console.jython.interpreter.max.sockets", "2");
        interpreterConsole = new JythonInterpreterConsole(4444);
        interpreterConsole.startAgent();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        interpreterConsole.shutdownAgent();
    }

    @Before
    public void initializeSubsystems() {
        // The scripting environment is initialized before the subsystems start and shut down only
        // after both have stopped in shutdownSubsystems.
        CCS.initializeScriptingEnvironment();
        echoSub = new EchoSubsystem("echoSub");
        echoSub.startAgent();
        publishSub = new PublishSubsystem("publishSub");
        publishSub.startAgent();
    }

    @After
    public void shutdownSubsystems() throws Exception {
        echoSub.shutdownAgent();
        publishSub.shutdownAgent();
        CCS.shutdownScriptingEnvironment();
    }

    @Test
    public void testMaxNumberOfSocketConnections() throws Exception {
        Thread.sleep(1000);
        JythonConsoleSocketConnection connection1 = new JythonConsoleSocketConnection("ABC");
        JythonConsoleSocketConnection connection2 = new JythonConsoleSocketConnection("DEF");

        // With two connections already open, this constructor is expected to throw. Assert.fail
        // raises an AssertionError, which is not an Exception, so the catch below cannot swallow a
        // failure.
        try {
            JythonConsoleSocketConnection connection3 = new JythonConsoleSocketConnection("GGG");
            connection3.close();
            Assert.fail("a third connection was accepted beyond the cap of two");
        }
        catch (Exception e) {
            // the connection beyond the limit is refused
        }

        // Both slots are released so that later tests can connect within the cap.
        connection1.close();
        connection2.close();
    }

    @Test
    public void testConsole() throws Exception {
        Thread.sleep(1000);
        JythonConsoleSocketConnection connection = new JythonConsoleSocketConnection("someConnection");
        String result = null;
        // The first run's output becomes the reference, and each of the nine later runs must match
        // it exactly on the same connection.
        for (int i = 0; i < 10; i++) {
            String tmpResult = connection.synchFileExecution("org/galvirio/ccs/subsystems/console/jython/loop.py", new String[]{});
            if (result == null) {
                result = tmpResult;
            }
            else {
                Assert.assertEquals(tmpResult, result);
            }
        }
        connection.close();
    }

    @Test
    public void testMultipleExecutions() throws Exception {
        JythonConsoleSocketConnection connection = new JythonConsoleSocketConnection("someConnection");
        String tmpResult = connection.synchFileExecution("org/galvirio/ccs/scripting/jython/sendingCommands.py", new String[]{});
        // Newlines are stripped first, so a reply of "OK\n" passes; the second run checks that a
        // repeated execution on one connection gives the same reply.
        Assert.assertEquals("OK", tmpResult.replace("\n", ""));

        tmpResult = connection.synchFileExecution("org/galvirio/ccs/scripting/jython/sendingCommands.py", new String[]{});
        Assert.assertEquals("OK", tmpResult.replace("\n", ""));
        
        connection.close();
    }
    
    @Test
    public void testScriptArgumentPassing() throws Exception{
        // All three values must come back as leftovers in their original order, so neither "-exp"
        // nor "10" may be consumed as an option.
        String [] args = {"~/testing.jy","-exp","10"};
        JythonScriptExecutor.parseCommandLineArguments(args);
        List<String> argList = JythonScriptExecutor.getLeftoverArguments();
        
        Assert.assertTrue(argList.size() == 3);
        Assert.assertEquals(argList.get(0), args[0]);
        Assert.assertEquals(argList.get(1), args[1]);
        Assert.assertEquals(argList.get(2), args[2]);
        
    }
}
