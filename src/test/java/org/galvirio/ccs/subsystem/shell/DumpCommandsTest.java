/*
 * Checks DumpCommands, which writes the command dictionaries of the agents on the bus as
 * pipe-delimited tables. The class setup starts a relay, a Py4JServer and a DummySubsystem in this
 * process, with persistence in a temporary folder. The first test runs DumpCommands' main in a
 * second JVM joined to the same relay, then reads the file it leaves in its working folder. The
 * second test starts a Kinds agent and a DumpCommands in this process and calls the table-building
 * method by reflection, then splits the result by its headings so each assertion checks one table.
 */
package org.galvirio.ccs.subsystem.shell;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandCategory;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.messaging.BusRelay;
import org.galvirio.ccs.messaging.TestBus;
import org.galvirio.ccs.services.AgentPersistenceService;
import org.galvirio.ccs.subsystems.console.DummySubsystem;
import org.galvirio.ccs.subsystems.console.py4j.Py4JServer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DumpCommands on a bus with Py4JServer and DummySubsystem, and the rules of its tables.
 */
public class DumpCommandsTest {

    private static Path folder;
    private static Py4JServer py4jServer;

    @BeforeClass
    public static void startAgents() throws Exception {
        // The same folder is both the persistence folder and the child JVM's working folder, so
        // the file DumpCommands writes lands where the test reads it.
        folder = Files.createTempDirectory("dump-commands");
        System.setProperty(AgentPersistenceService.FOLDER_PROPERTY, folder.toString());
        // TestBus publishes the relay's port as a system property; the agents built next use it,
        // and the child JVM gets it on its command line.
        TestBus.start();
        py4jServer = new Py4JServer();
        py4jServer.startAgent();
        // startAgent, not start, so the dummy joins with its dictionary but its doStart is not
        // run.
        new DummySubsystem().startAgent();
    }

    /**
     * Only the Py4JServer is shut down; the relay runs on a daemon thread that ends with the JVM.
     */
    @AfterClass
    public static void stopPy4JServer() {
        py4jServer.shutdownAgent();
    }

    @Test
    public void writesTheCommandsOfEveryAgentOnTheBus() throws Exception {
        // The child JVM shares this classpath and gets the relay port as a -D option; its output
        // is sent to out.txt in the folder.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-D" + BusRelay.PORT_PROPERTY + "=" + System.getProperty(BusRelay.PORT_PROPERTY), DumpCommands.class.getName())
                .directory(folder.toFile()).redirectOutput(new File(folder.toFile(), "out.txt")).start();
        // waitFor returns false if the child runs past 40 seconds, which fails the test instead of
        // leaving it waiting.
        Assert.assertTrue(process.waitFor(40, TimeUnit.SECONDS));
        String tables = Files.readString(folder.resolve("commandsAndLevels.csv"));
        // Each agent gets a name row, each level a row with the level in the second column, and
        // each command a row with its name in the third column and its description in the fourth.
        // createGateway is expected twice, once without a description. The Py4JServer block must
        // be the last one before the common ACTION heading, with two blank lines in between.
        Assert.assertTrue(tables, tables.contains("|Py4JServer| | | | |\n| |0| | | |\n| | |createGateway| | |\n"
                + "| | |createGateway|starts a gateway| |\n| | |listGateways| | |\n| | |removeGateway|remove a gateway| |\n"
                + "| | |restartGateway|restart a gateway| |\n\n\nCommon ACTION commands"));
        // change comes from Subsystem, so every subsystem's dictionary carries it with this
        // description.
        Assert.assertTrue(tables, tables.contains("| | |change|sets a new parameter value in the configuration context| |\n"));
    }

    /**
     * A subsystem with commands of every kind.
     */
    public static class Kinds extends Subsystem {

        public Kinds() {
            // AgentInfo records the class's simple name, which is what the table shows, so the
            // rows read Kinds rather than kinds.
            super("kinds", AgentInfo.AgentType.WORKER);
        }

        /**
         * The newline and the pipe in this description are expected as a space and a slash in the
         * table, keeping the text in one cell.
         */
        @Command(description = "moves\nthe | stage", level = 1)
        public void move() {
        }

        @Command(type = CommandType.QUERY, level = 2)
        public void position() {
        }

        @Command(type = CommandType.QUERY, category = CommandCategory.CORE, level = 3)
        public void health() {
        }

        /**
         * No category is given here, yet the test expects this command in the common ACTION table.
         */
        @Command(level = 4)
        public void printAllLatestData() {
        }
    }

    @Test
    public void userCommandsGoToTheirSubsystemAndOthersToTheCommonTablesByLevel() throws Exception {
        new Kinds().startAgent();
        DumpCommands dump = new DumpCommands();
        dump.startAgent();
        Method dumpDictionaryCommands = DumpCommands.class.getDeclaredMethod("dumpDictionaryCommands");
        dumpDictionaryCommands.setAccessible(true);
        String tables = (String) dumpDictionaryCommands.invoke(dump);
        // The patterns must match the three headings character for character. parts[0] to parts[3]
        // are then the subsystem-specific ACTION, common ACTION, subsystem-specific QUERY and
        // common QUERY tables, in that order.
        String[] parts = tables.split("Common ACTION commands|Subsysem specific QUERY commands|Common QUERY commands");
        Assert.assertTrue(parts[0].contains("|Kinds| | | | |\n| |1| | | |\n| | |move|moves the / stage| |\n"));
        Assert.assertTrue(parts[1].contains("| |4| | | |\n| | |printAllLatestData| | |\n"));
        Assert.assertTrue(parts[2].contains("|Kinds| | | | |\n| |2| | | |\n| | |position| | |\n"));
        Assert.assertTrue(parts[3].contains("| |3| | | |\n| | |health| | |\n"));
        Assert.assertFalse(parts[0].contains("|DummySubsystem|"));
    }
}
