/*
 * Drives a BaseConsole through its execute method, against a DummySubsystem on a relay started in
 * this process, and checks what each command line shows. RecordingConsole sends the console's
 * output to lists, and run clears and joins them for each line, so one shared console serves every
 * test. What the dummy prints arrives on System.out, which the class setup swaps for a buffer that
 * assertPrinted polls. The last tests check target completion and the console's main run in a
 * second JVM, fed two lines on its standard input.
 */
package org.galvirio.ccs.subsystems.console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.BusRelay;
import org.galvirio.ccs.messaging.TestBus;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's commands, through execute(), on a bus with a DummySubsystem; and its start.
 */
public class BaseConsoleTest {

    /**
     * A console that keeps what it shows.
     */
    static class RecordingConsole extends BaseConsole {

        final List<String> shown = new CopyOnWriteArrayList<>();
        /**
         * Messages from the bus are added on other threads while tests read the list, hence a
         * concurrent list.
         */
        final List<String> fromBus = new CopyOnWriteArrayList<>();

        RecordingConsole() {
            super("testConsole");
        }

        @Override
        protected void message(String message, boolean toError) {
            // Tags each line with its stream, so tests tell errors from normal output by the
            // prefix.
            shown.add((toError ? "err: " : "out: ") + message);
        }

        @Override
        protected void messageFromBus(String message) {
            fromBus.add(message);
        }

        /**
         * Clears what the previous line showed, so the result holds only this line's messages,
         * joined with newlines; an empty string means nothing was shown.
         */
        String run(String line) {
            shown.clear();
            execute(line);
            return String.join("\n", shown);
        }
    }

    private static final PrintStream out = System.out;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static RecordingConsole console;

    @BeforeClass
    public static void startDummyAndConsole() throws Exception {
        // Set before the dummy starts, so its printing in this process lands in printed; autoflush
        // keeps the buffer current for polling.
        System.setOut(new PrintStream(printed, true));
        TestBus.start();
        // start, unlike startAgent, also runs the dummy's doStart.
        new DummySubsystem().start();
        console = new RecordingConsole();
        console.startAgent();
    }

    @AfterClass
    public static void restoreOutput() {
        System.setOut(out);
    }

    /**
     * Polls up to 30 times at 100 ms, about 3 seconds, because Agent runs each request on a new
     * thread. The final check carries the whole output as its failure message.
     */
    private static void assertPrinted(String expected) throws InterruptedException {
        for (int i = 0; i < 30 && !printed.toString().contains(expected); i++) {
            Thread.sleep(100);
        }
        Assert.assertTrue(printed.toString(), printed.toString().contains(expected));
    }

    @Test
    public void helpShowsTheCommandsAndTheirTexts() {
        Assert.assertTrue(console.run("help").contains("available commands"));
        // Help for a single command is expected to begin with that command's description.
        Assert.assertTrue(console.run("? syncInvoke").startsWith("out: invokes a command synchronously\n\tfor more details"));
    }

    @Test
    public void invokeGoesOnAtOnceWhileTheDummyRunsTheCommand() throws Exception {
        long start = System.nanoTime();
        Assert.assertEquals("", console.run("invoke dummy sleep 1"));
        // invoke shows nothing and returns within 500 ms although the command is sleep 1, so it
        // must not wait for the dummy's result.
        Assert.assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(500));
        assertPrinted("*** SLEEPING 1");
    }

    @Test
    public void syncInvokeShowsTheResultOrWhatWentWrong() {
        // The first argument is the timeout in milliseconds; a void command answers ok : VOID.
        Assert.assertEquals("out: ok : VOID", console.run("syncInvoke 5000 dummy sleep 0"));
        Assert.assertEquals("out: result: dummy(WORKER)", console.run("syncInvoke 2000 dummy getAgentInfo"));
        // abc cannot be converted to the int that sleep takes. Agent sends the exception back as
        // the result, and the console shows it as an error.
        Assert.assertTrue(console.run("syncInvoke 2000 dummy sleep abc").startsWith("err: error?: java.lang.IllegalArgumentException: cannot convert abc to int"));
        // A 300 ms timeout against a 2 second sleep ends in a TimeoutException.
        Assert.assertTrue(console.run("syncInvoke 300 dummy sleep 2").startsWith("err:  Exception caught :java.util.concurrent.TimeoutException"));
        Assert.assertTrue(console.run("syncInvoke 2000 nobody sleep 1").contains("no agent nobody on the bus"));
        // Agent refuses a request whose destination, here dummy/unit1, differs from its own name,
        // with the text no target.
        Assert.assertTrue(console.run("syncInvoke 2000 dummy/unit1 sleep 1").contains("no target dummy/unit1"));
    }

    @Test
    public void configCommandsChangeTagAndDropTheContextOfTheDummy() throws Exception {
        // The dummy is shared, so the drop first empties any context left by another test. change
        // keeps parameters in a TreeMap, so results list them sorted: {p=3, q=4}.
        Assert.assertEquals("out: ok", console.run("configDrop dummy"));
        Assert.assertEquals("out: result: {p=3}", console.run("configSet dummy p 3"));
        Assert.assertEquals("out: result: {p=3, q=4}", console.run("config dummy set q 4"));
        // register joins name and tag with a colon, so the saved key is cfg:v1, printed with the
        // context set above.
        Assert.assertEquals("out: ok", console.run("configTag dummy/unit1 cfg v1"));
        assertPrinted("dummy: configuration cfg:v1 saved {p=3, q=4}");
        Assert.assertEquals("out: ok", console.run("config dummy tag cfg"));
        Assert.assertEquals("out: ok", console.run("config dummy drop"));
        // After the drop the context holds only r; p and q are gone.
        Assert.assertEquals("out: result: {r=5}", console.run("configSet dummy r 5"));
        Assert.assertEquals("out: ok", console.run("configDrop dummy/unit2"));
    }

    @Test
    public void commandsWithoutTheirArgumentsShowTheirUsage() {
        // Each line lacks an argument and is expected to show its usage on the error side.
        Assert.assertTrue(console.run("configSet dummy p").startsWith("err:  usage : configSet"));
        Assert.assertTrue(console.run("configTag dummy").startsWith("err:  usage : configTag"));
        Assert.assertTrue(console.run("configDrop").startsWith("err:  usage : configDrop"));
        Assert.assertTrue(console.run("config dummy").startsWith("err: usages: config"));
        Assert.assertTrue(console.run("config dummy reset").startsWith("err: usages: config"));
        Assert.assertTrue(console.run("invoke dummy").startsWith("err: usage: invoke"));
        Assert.assertTrue(console.run("syncInvoke 2000 dummy").startsWith("err: usage: syncInvoke"));
        Assert.assertTrue(console.run("signal dummy").startsWith("err:  usage : signal"));
    }

    @Test
    public void signalReachesTheDummy() throws Exception {
        // A signal shows nothing on the console. The dummy's two-argument sendSignal prints both
        // the signal and the delay.
        Assert.assertEquals("", console.run("signal dummy STOP 10"));
        assertPrinted("dummy: received signal STOP (expected max delay 10)");
    }

    @Test
    public void listSubsystemsListsTheAgentsOnTheBus() {
        // With no argument the whole list is shown in brackets. Both Slave and slave are accepted,
        // while an unknown word or a third argument is refused.
        Assert.assertTrue(console.run("listSubsystems").matches("out: \\[.*dummy\\(WORKER\\).*\\]"));
        Assert.assertTrue(console.run("listSubsystems Slave").contains("testConsole(CONSOLE)"));
        Assert.assertTrue(console.run("listSubsystems master slave").contains("dummy(WORKER)"));
        Assert.assertEquals("err: cannot use : foo as a single argument", console.run("listSubsystems foo"));
        Assert.assertTrue(console.run("listSubsystems master slave foo").startsWith("err: usage : listSubsystems"));
    }

    @Test
    public void statusMessagesFromTheBusAreShown() throws Exception {
        // Waits up to about 3 seconds for the dummy's status, which the console hands to
        // messageFromBus rather than to message.
        for (int i = 0; i < 30 && !console.fromBus.contains("dummy : singledata = 12"); i++) {
            Thread.sleep(100);
        }
        Assert.assertTrue(console.fromBus.contains("dummy : singledata = 12"));
    }

    @Test
    public void targetsCompleteWithTheAgentsOnTheBus() throws Exception {
        // Each complete call adds to the same candidates list, with the cursor at the end of the
        // line. The expected list therefore holds the matches of all three lines, and the already
        // whole configDrop dummy adds none.
        TargetArgumentCompleter completer = console.createTargetCompleter();
        List<CharSequence> candidates = new ArrayList<>();
        completer.complete("configSet du", 12, candidates);
        completer.complete("config du", 9, candidates);
        completer.complete("configDrop dummy", 16, candidates);
        Assert.assertEquals(List.of("configSet dummy", "config dummy"), candidates);
        // dummy2 joins and leaves. It must not be offered afterwards, and the 300 ms sleep gives
        // its leaving time to reach the console.
        Agent other = new Agent("dummy2", AgentInfo.AgentType.WORKER);
        other.startAgent();
        other.shutdownAgent();
        Thread.sleep(300);
        candidates.clear();
        completer.complete("invoke dum", 10, candidates);
        Assert.assertEquals(List.of("invoke dummy"), candidates);
    }

    @Test
    public void theStartRunsEachLineUntilTheEndOfInput() throws Exception {
        // The child JVM runs the console's main on the same relay and reads its commands from
        // standard input.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-D" + BusRelay.PORT_PROPERTY + "=" + System.getProperty(BusRelay.PORT_PROPERTY), BaseConsole.class.getName()).start();
        // 99999999999 exceeds the int range, so the first line is expected to fail with
        // NumberFormatException on standard error. The second line must still run and show ok :
        // VOID.
        process.getOutputStream().write("invoke dummy sleep 99999999999\nsyncInvoke 2000 dummy sleep 0\n".getBytes(StandardCharsets.UTF_8));
        // Closing standard input ends the input, which must let the process exit within 20
        // seconds.
        process.getOutputStream().close();
        Assert.assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        Assert.assertTrue(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("NumberFormatException"));
        Assert.assertTrue(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("ok : VOID"));
    }
}
