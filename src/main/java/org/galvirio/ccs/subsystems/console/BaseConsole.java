/*
 * Reads command lines from a terminal, splits them into words and turns each recognised first word
 * into a request on the bus. invoke and signal are sent without waiting; syncInvoke and the config
 * commands wait for a reply through the one shared SynchronousCommandAgent; listSubsystems queries
 * the agent presence manager. All output goes through message and messageFromBus, so a subclass
 * can send it elsewhere. The constructor creates the synchronous agent and registers the status
 * listener, and main then starts the agent before reading any line.
 */
package org.galvirio.ccs.subsystems.console;

import java.io.IOException;
import java.util.List;

import jline.console.ConsoleReader;

import org.galvirio.ccs.BusMaster;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.services.AgentCommandDictionaryService;
import org.galvirio.ccs.services.AgentCommandDictionaryService.AgentCommandDictionaryEvent;
import org.galvirio.ccs.utilities.logging.StackTraceFormats;

/**
 * BaseConsole is used to send low level commands on a netty based communication
 * network
 *
 */
public class BaseConsole extends BusMaster {

    /**
     * Shared by syncInvoke, configSet, configTag and configDrop, each of which blocks in its
     * invoke call until a reply arrives or the timeout passes.
     */
    SynchronousCommandAgent syncAgent;

    /**
     * Long.getLong reads the system property "timeout" and falls back to 2000 when the property is
     * absent or not a number. Only the three config commands use it; syncInvoke takes its timeout
     * from the typed line.
     */
    Long defaultTimeOut = Long.getLong("timeout", 2000);

    static {
        // Because this is an assert, the tracer call runs only when assertions are enabled, for
        // example with -ea.
        assert org.galvirio.ccs.utilities.tracers.Tracer.version("$Rev: 35545 $", BaseConsole.class,
                "org-lsst-ccs-subsystem-console");
    }

    /**
     * A null or empty name becomes "console", so the no-argument constructor always joins the bus
     * under that id.
     */
    public BaseConsole(String name) {
        // name could be anything (not a subsystem) we use it as an ID for the low level Node on the Bus
        super(((name == null) || name.length() == 0) ? "console" : name);
        // Built on the same messaging access as the rest of the console, so synchronous replies
        // come over this node's connection.
        syncAgent = new SynchronousCommandAgent(getMessagingAccess());
        // Every status message is printed through String.valueOf, so a null message shows as
        // "null" rather than failing.
        getMessagingAccess().addStatusMessageListener(msg -> messageFromBus(String.valueOf(msg)));
    }

    public BaseConsole() {
        this(null);
    }

    /**
     * Joins the bus and executes each line typed, until the end of input.
     *
     * @param args not used
     */
    public static void main(String[] args) throws IOException {
        BaseConsole console = new BaseConsole();
        // The agent must be started before createTargetCompleter registers its dictionary listener
        // and before any command is sent.
        console.startAgent();
        ConsoleReader reader = new ConsoleReader();
        reader.addCompleter(console.createTargetCompleter());
        String line;
        // readLine returns null at end of input, for example Ctrl-D, and that ends the loop.
        while ((line = reader.readLine("> ")) != null) {
            try {
                // A RuntimeException from one line is reported and the loop goes on. For example,
                // "invoke sub cmd 99999999999" passes the integer pattern in parse, but
                // Integer.parseInt throws NumberFormatException.
                console.execute(line);
            } catch (RuntimeException e) {
                // arguments that don't parse
                console.message(" Exception caught :" + StackTraceFormats.toString(e), true);
            }
        }
        // Reached only after end of input.
        console.shutdownAgent();
    }

    /**
     * @return a completer of the targets of the commands that take one first: the names of the
     * agents on the bus, kept current as they join and leave
     */
    TargetArgumentCompleter createTargetCompleter() {
        // A command that is a prefix of another comes after it.
        TargetArgumentCompleter completer = new TargetArgumentCompleter(new String[]{"configSet", "configTag", "configDrop", "config", "invoke", "signal"});
        // An ADDED event adds the agent's name, and any other event type removes it. Because
        // targets is a list, an agent added twice is offered twice until it is removed twice.
        getAgentService(AgentCommandDictionaryService.class).addAgentCommandDictionaryListener(evt -> {
            if (evt.getEventType() == AgentCommandDictionaryEvent.EventType.ADDED) {
                completer.addTarget(evt.getAgentInfo().getName());
            } else {
                completer.removeTarget(evt.getAgentInfo().getName());
            }
        });
        return completer;
    }

    /**
     * Method executed when a message must be sent to the console
     *
     * @param message
     * @param toError true if the message must go on the error stream
     */
    protected void message(String message, boolean toError) {
        (toError ? System.err : System.out).println(message);
    }

    /**
     * Method executed when a message from the bus must be sent to the console.
     * The console must display the message to the user
     *
     * @param message the message to be displayed
     */
    protected void messageFromBus(String message) {
        // Bus messages always go to standard output, whatever stream the caller would choose for
        // other messages.
        System.out.println(message);
    }

    /**
     * parse the line to process it and a call to the right subcommand
     *
     * @param fullCommand
     */
    protected void execute(String fullCommand) {
        // Words are split on runs of spaces only, so a tab stays inside a word. A blank line gives
        // a single empty word.
        String[] words = fullCommand.trim().split(" +");
        if (words.length < 1) {
            return;
        }
        // The switch is case-sensitive and has no default, so a blank line or an unknown first
        // word does nothing and prints nothing.
        switch (words[0]) {
            case "?":
            case "help":
                executeHelp(words);
                break;
            case "config":
                executeConfig(words);
                break;
            case "invoke":
                executeInvoke(words, false);
                break;
            case "syncInvoke":
                executeSyncInvoke(words, false);
                break;
            case "configSet":
                executeConfigSet(words);
                break;
            case "configTag":
                executeConfigTag(words);
                break;
            case "configDrop":
                executeConfigDrop(words);
                break;
            case "signal":
                executeSignal(words);
                break;
            case "listSubsystems":
                executeListSubsystems(words);
                break;
        }
    }

    /**
     * parse the parameter value when a command is invoked
     *
     * @param str the string to parse
     * @return the value (a string inside double quotes, an Integer or Double or
     * just a String, in all cases without the quotes)
     */
    private Object parse(String str) {
        // The first and last characters are dropped, so "abc" in quotes gives abc. Because words
        // are split on spaces, a quoted value cannot contain a space.
        if (str.startsWith("\"")) {
            return str.substring(1, str.length() - 1);
        }
        // "-42" becomes Integer -42. A value outside the int range throws NumberFormatException,
        // which main reports.
        if (str.matches("-?[0-9]+")) {
            return Integer.parseInt(str);
        }
        // A decimal needs a dot and a digit: "1.5", "-.5" and "2.e3" become Double, while "1e5" has
        // no dot and "." no digit, and they stay Strings.
        if (str.matches("-?([0-9]+[.][0-9]*|[.][0-9]+)(e-?[0-9]+)?")) {
            return Double.parseDouble(str);
        }
        // Anything else, such as "true" or "1e5", is passed on as the raw String.
        return str; // this is not a correct argument, we'll try that
    }

    private void executeHelp(String[] words) {
        // Only a bare "help" or "?" lists the commands. Any extra words after the command name are
        // ignored.
        if (words.length == 1) {
            String helpMessage = "usage: help commandName\n\tavailable commands: \n\t\tlock\n\t\tunlock\n\t\tconfig\n\t\tconfigSet\n\t\tconfigTag\n\t\tconfigDrop\n\t\tinvoke\n\t\tsyncInvoke\n\t\tabort\n\t\tsignal\n\t\tlistSubsystems\n\t+ <any subsystem command> subsystemName [arguments...]\n";
            message(helpMessage, false);
        } else {
            String helpMessage;
            switch (words[1]) {
                case "?":
                case "help":
                    helpMessage = " just type help without argument";
                    break;
                case "lock":
                    helpMessage = "gets a lock for a subsystem";
                    break;
                case "unlock":
                    helpMessage = "unlocks access to a subsystme";
                    break;
                case "config":
                    helpMessage = "lower level command for configSet, configTag, configDrop";
                    break;
                case "configSet":
                    helpMessage = "sets a new parameter value in the configuration context";
                    break;
                case "configTag":
                    helpMessage = "tags the current configuration context";
                    break;
                case "configDrop":
                    helpMessage = "drops the current configuraiton context";
                    break;
                case "invoke":
                    helpMessage = "invokes a command asynchronously";
                    break;
                case "syncInvoke":
                    helpMessage = "invokes a command synchronously";
                    break;
                case "abort":
                    helpMessage = "halts a subsystem as soon as possible (urgent situation)";
                    break;
                case "signal":
                    helpMessage = "sends a signal to a component";
                    break;
                // This text already includes its usage, so it returns before the generic hint at
                // the end is added.
                case "listSubsystems":
                    helpMessage = "list the subsystems on the command bus (usage : listSubsystems [master] [slave])";
                    message(helpMessage, false);
                    return;
                default:
                    helpMessage = "unknown command (are you asking for a command specific to a subsystem dictionary?)";
                    break;
            }
            // Every case except listSubsystems, including unknown names, gets this hint appended.
            helpMessage = helpMessage + "\n\tfor more details about arguments type the command without any argument";
            message(helpMessage, false);
        }
    }

    /**
     * The words are rebuilt into the layout the direct commands expect. For example, "config sub
     * set p v" becomes {null, "sub", "p", "v"}, which has length 4 and so passes
     * executeConfigSet's exact-length check. Index 0 stays null, and none of the three targets
     * reads it.
     */
    private void executeConfig(String[] words) {
        String usageMessage = "usages: config target set parameterName value\nconfig target tag configurationName  [optionalTag]\nconfig target drop";
        if (words.length < 3) {
            message(usageMessage, true);
        } else {
            String operation = words[2];
            // The array is one shorter than words because the operation word is removed. The words
            // after it shift down by one, from index ix to ix - 1.
            String[] arguments = new String[words.length - 1];
            arguments[1] = words[1];
            if (words.length > 3) {
                for (int ix = 3; ix < words.length; ix++) {
                    arguments[ix - 1] = words[ix];
                }
            }
            if ("set".equals(operation)) {
                executeConfigSet(arguments);
            } else if ("tag".equals(operation)) {
                executeConfigTag(arguments);
            } else if ("drop".equals(operation)) {
                executeConfigDrop(arguments);
            } else {
                message(usageMessage, true);
            }
        }
    }

    private void executeInvoke(String[] words, boolean force) {
        if (words.length < 3) {
            message("usage: invoke target name [params...]", true);
        } else {
            String dest = words[1];
            String name = words[2];
            // Every word after the command name is converted by parse. For example, "invoke sub
            // cmd 3 1.5 x" sends cmd to sub with {Integer 3, Double 1.5, String "x"}.
            int paramCount = words.length - 3;
            Object[] params = new Object[paramCount];
            for (int i = 0; i < paramCount; i++) {
                params[i] = parse(words[3 + i]);
            }
            CommandRequest cmd = new CommandRequest(dest, name, params);
            try {
                // The request is sent without waiting for a reply, so only failures to send are
                // reported here.
                getMessagingAccess().sendCommandRequest(cmd, null);
            } catch (Exception exc) {
                message("send error: " + StackTraceFormats.toString(exc), true);
            }
        }
    }

    /**
     * Example: "syncInvoke 5000 sub cmd 3 x" waits 5000 for sub to run cmd with [Integer 3, String
     * "x"]. A timeout that is not a number shows the usage.
     */
    private void executeSyncInvoke(String[] words, boolean force) {
        // The pattern check means Long.parseLong sees only digits with an optional leading minus.
        // A number too large for a long still throws, and main reports it.
        if (words.length < 4 || !words[1].matches("-?[0-9]+")) {
            message("usage: syncInvoke timeout target name [params...])", true);
        } else {
            long timeout = Long.parseLong(words[1]);
            String dest = words[2];
            String name = words[3];
            int paramCount = words.length - 4;
            Object[] params = new Object[paramCount];
            for (int i = 0; i < paramCount; i++) {
                params[i] = parse(words[4 + i]);
            }
            CommandRequest cmd = new CommandRequest(dest, name, params);

            try {
                Object res = syncAgent.invoke(cmd, timeout);
                String strRes = null;
                // A returned Exception is shown as an error with its stack trace, and a null
                // result is shown as a void success.
                if (res instanceof Exception) { 
                    strRes = StackTraceFormats.toString((Exception) res);
                    message("error?: " + strRes, true);
                } else if (res == null) {
                    strRes = "ok : VOID";
                    message(strRes, false);
                } else {
                    strRes = String.valueOf(res);
                    message("result: " + strRes, false);
                }
            } catch (Exception e) {
                message(" Exception caught :" + StackTraceFormats.toString(e), true);
            }
        }
    }

    private void executeConfigSet(String[] words) {
        // Exactly four words are required, so a value with a space cannot be given. Unlike invoke,
        // the value is sent as the raw String without going through parse.
        if (words.length != 4) {
            message(" usage : configSet destination parameterName value", true);
            return;
        }
        String destination = words[1];
        String parameterName = words[2];
        String value = words[3];
        // For example, "configSet sub p 12" sends "change" to sub with {"p", "12"}.
        CommandRequest cmd = new CommandRequest(destination, "change", new Object[]{parameterName, value});

        try {
            Object res = syncAgent.invoke(cmd, defaultTimeOut);
            if (res instanceof Exception) { //TODO is that right ? 
                String strRes = StackTraceFormats.toString((Exception) res);
                message("error?: " + strRes, true);
            } else {
                String strRes = String.valueOf(res);
                message("result: " + strRes, false);
            }
        } catch (Exception e) {
            message(" Exception caught :" + StackTraceFormats.toString(e), true);
        }
    }

    private void executeConfigTag(String[] words) {
        if (words.length < 3) {
            message(" usage : configTag subsystemName configName [optionalTag]", true);
            return;
        }
        String destination = words[1];
        // A target such as "sub/comp" is cut to "sub", so the request goes to the agent and not to
        // one of its components.
        int index = destination.indexOf('/'); // remove component name if any
        if (-1 != index) {
            destination = destination.substring(0, index);
        }
        String configName = words[2];
        // When no tag word is given, an empty string is sent as the tag.
        String tagName = "";
        if (words.length > 3) {
            tagName = words[3];
        }
        CommandRequest cmd = new CommandRequest(destination, "register", new Object[]{configName, tagName});
        try {
            Object res = syncAgent.invoke(cmd, defaultTimeOut);
            // Success is signalled only by a null result, and any other result is printed as an
            // exception.
            if (res == null) {
                message("ok", false);
            } else {
                message("error?: " + StackTraceFormats.toString((Exception) res), true);
            }
        } catch (Exception e) {
            message(" Exception caught :" + StackTraceFormats.toString(e), true);
        }
    }

    private void executeConfigDrop(String[] words) {
        if (words.length < 2) {
            message(" usage : configDrop subsystemName ", true);
            return;
        }
        String destination = words[1];
        int index = destination.indexOf('/'); // remove component name if any
        if (-1 != index) {
            destination = destination.substring(0, index);
        }
        // Like configTag, this cuts any component part from the target before sending. The request
        // carries no arguments.
        CommandRequest cmd = new CommandRequest(destination, "dropConfigurationContext", new Object[0]);
        try {
            Object res = syncAgent.invoke(cmd, defaultTimeOut);
            if (res == null) {
                message("ok", false);
            } else {
                message("error?: " + StackTraceFormats.toString((Exception) res), true);
            }
        } catch (Exception e) {
            message(" Exception caught :" + StackTraceFormats.toString(e), true);
        }
    }

    private void executeSignal(String[] words) {
        if (words.length < 3) {
            message(" usage : signal goalName signalName [expectedMaxDelay]", true);
            return;
        }
        String destination = words[1];
        // The signal name and any delay are both parsed as parameters. For example, "signal g stop
        // 500" sends sendSignal to g with {"stop", 500}.
        int paramCount = words.length - 2;
        Object[] params = new Object[paramCount];
        for (int i = 0; i < paramCount; i++) {
            params[i] = parse(words[2 + i]);
        }
        CommandRequest cmd = new CommandRequest(destination, "sendSignal", params);
        try {
            // Sent without waiting, like invoke.
            getMessagingAccess().sendCommandRequest(cmd, null);
        } catch (Exception exc) {
            message("send error: " + StackTraceFormats.toString(exc), true);
        }
    }

    private void executeListSubsystems(String[] words) {
        boolean master = false, slave = false;
        switch (words.length) {
            case 1:
                // Every branch passes 100 to the presence manager unchanged.
                List<AgentInfo> list = getMessagingAccess().getAgentPresenceManager().listConnectedAgents(100);
                message(String.valueOf(list), false);
                break;
            case 2:
                // The qualifier is matched without regard to case, and both "master" and "slave"
                // make the same listConnectedAgents call.
                String qualif = words[1].toLowerCase();
                Object resList;
                switch (qualif) {
                    case "master":
                        resList = getMessagingAccess().getAgentPresenceManager().listConnectedAgents(100);
                        break;
                    case "slave":
                        resList = getMessagingAccess().getAgentPresenceManager().listConnectedAgents(100);
                        break;
                    default:
                        message("cannot use : " + qualif + " as a single argument", true);
                        return;
                }
                message(String.valueOf(resList), false);
                break;
            case 3:
                String qualif1 = words[1].toLowerCase();
                String qualif2 = words[2].toLowerCase();
                switch (qualif1) {
                    case "master":
                        master = true;
                        slave = qualif2.equals("slave");
                        break;
                    case "slave":
                        slave = true;
                        master = qualif2.equals("master");
                        break;
                    default:
                        slave = qualif2.equals("slave");
                        master = qualif2.equals("master");
                        break;
                }
                // With two qualifiers, listAgents is called instead of listConnectedAgents.
                resList = getMessagingAccess().getAgentPresenceManager().listAgents(100);
                message(String.valueOf(resList), false);
                break;
            // Four or more words reach this branch and only print the usage.
            default:
                message("usage : listSubsystems [master or noMaster] [slave or noSlave]", true);
                break;
        }
    }
}
