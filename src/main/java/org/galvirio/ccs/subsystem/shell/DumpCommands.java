package org.galvirio.ccs.subsystem.shell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.command.annotations.Command.CommandCategory;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.services.AgentCommandDictionaryService;
import org.galvirio.ccs.services.AgentCommandDictionaryService.AgentCommandDictionaryEvent;

/**
 This class generate a markdown file with all commands
 */
public class DumpCommands extends Agent {

    DumpCommands() {
        super("dump-commands", AgentInfo.AgentType.CONSOLE);
    }

    private String dumpDictionaryCommands() {

        // Get an handle to the CommandDictionaryService and use it
        // to add an AgentCommandDictionaryListener.
        AgentCommandDictionaryService dictService = getAgentService(AgentCommandDictionaryService.class);
        DictionaryListener listener = new DictionaryListener();
        dictService.addAgentCommandDictionaryListener(listener);

        // Extract what has been collected
        Map<AgentInfo, Map<String, Dictionary>> dictionaries = listener.getDictionaries();

        StringBuilder sb = new StringBuilder();
        // LinkedHashMap keeps insertion order, which follows the name-sorted loop below, so
        // subsystems are printed alphabetically by agent name.
        Map<AgentInfo, TreeMap<Integer, Set<CommandWrapper>>> subsystemSpecificActionCommands = new LinkedHashMap<>();
        Map<AgentInfo, TreeMap<Integer, Set<CommandWrapper>>> subsystemSpecificQueryCommands = new LinkedHashMap<>();
        // Keyed by command level so that levels print in ascending order.
        TreeMap<Integer, Set<CommandWrapper>> commonActionCommands = new TreeMap();
        TreeMap<Integer, Set<CommandWrapper>> commonQueryCommands = new TreeMap();
        // We want to process the agents in alphabetical order of the name.
        TreeMap<String, AgentInfo> sortedAgents = new TreeMap<>();
        for (AgentInfo ai : getMessagingAccess().getAgentPresenceManager().listConnectedAgents()) {
            sortedAgents.put(ai.getName(), ai);
        }
        Set processedDescriptions = new TreeSet();
        for (AgentInfo ai : sortedAgents.values()) {
            String agentDescription = ai.getAgentProperty("agentDescription");
            // A null agentDescription throws NullPointerException from this String switch.
            switch (agentDescription) {
                case "LocalDatabase":
                case "ClusterMonitor":
                case "Mmm":
                case "Jas3Console":
                case "LockManager":
                    break;
                // Ignore these
                default: {
                    // Skip if an AgentInfo with the same description has already been processed
                    if (processedDescriptions.add(agentDescription)) {
                        Map<String, Dictionary> dicts = dictionaries.get(ai);
                        if (dicts == null) {
                            System.out.println("No dictionary for " + ai.getName());
                            // Leaves the switch. The description is dropped again, so the next
                            // agent with this description is tried.
                            processedDescriptions.remove(agentDescription);
                            break;
                        } else {
                            // Deal with each agent
                            
                         
                            for (Entry<String, Dictionary> e : dicts.entrySet()) {

                                // e.getKey() is the full path to the target. This looks in better if we remove the agent part
                                String agentName = ai.getName();
                                // Strips the agent prefix from the target path. For example, with
                                // agent "ts8", key "ts8/R17/RebC" becomes "R17/RebC", and key
                                // "ts8" becomes "", which stands for the agent's own top-level
                                // dictionary.
                                final String target = e.getKey().replaceFirst("^" + Pattern.quote(agentName) + "(/|$)", "");
                              
                                for (DictionaryCommand cmd : e.getValue()) {
                                    CommandCategory cat = cmd.getCategory();
                                    CommandType type = cmd.getType();
                                    // Check commands category that do not determine in the right category
                                    if (cmd.getCommandName().equals("getRaisedAlertSummary") || cmd.getCommandName().equals("printRegisteredAlerts") || cmd.getCommandName().equals("printAllLatestData")) {
                                        cat = CommandCategory.CORE;
                                    }
                                    // Same for this
                                    if(cmd.getCommandName().equals("getChannelNames") && target.isEmpty()) {
                                        cat = CommandCategory.CORE;
                                    }
                                    if(cmd.getCommandName().equals("disableBackBias")) {
                                        cat = CommandCategory.USER; //put this command with the other User commands
                                    }
                                    
                                    CommandWrapper wrapper = new CommandWrapper(cmd);
                                    final TreeMap<Integer, Set<CommandWrapper>> commandsSortedByLevel;
                                    // Only USER commands go in the per-subsystem tables. Every
                                    // other category goes into the common tables shared by all
                                    // agents.
                                    if (cat == CommandCategory.USER) {
                                        if (type == CommandType.QUERY) {
                                            commandsSortedByLevel = subsystemSpecificQueryCommands.computeIfAbsent(ai, a -> new TreeMap());
                                        } else {
                                            commandsSortedByLevel = subsystemSpecificActionCommands.computeIfAbsent(ai, a -> new TreeMap());
                                        }
                                    } else {
                                        if (type == CommandType.QUERY) {
                                            commandsSortedByLevel = commonQueryCommands;
                                        } else {
                                            commandsSortedByLevel = commonActionCommands;
                                        }
                                    }
                                    int level = cmd.getLevel();
                                    // The TreeSet orders wrappers by compareTo, which looks at
                                    // the command name and description, so add keeps the first
                                    // wrapper stored for a given command in this level. The loop
                                    // then finds the stored wrapper equal to this one and adds the
                                    // target to it.
                                    Set<CommandWrapper> wrapperSet = commandsSortedByLevel.computeIfAbsent(level, l -> new TreeSet());
                                    wrapperSet.add(wrapper);
                                    for (CommandWrapper wrp : wrapperSet) {
                                        if (wrp.equals(wrapper)) {
                                            wrp.addTarget(target);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each subsystem gets a header row, then one row per level, then one row per command, with
        // empty cells giving the grouped layout.
        sb.append("Subsysem specific ACTION commands").append("\n\n");
        sb.append("|Subsystem|Level|Command|Description|Targets|\n");
        for (Entry<AgentInfo, TreeMap<Integer, Set<CommandWrapper>>> e : subsystemSpecificActionCommands.entrySet()) {
            AgentInfo ai = e.getKey();
            sb.append("|").append(ai.getAgentProperty("agentDescription")).append("| | | | |\n");

            for (Entry<Integer, Set<CommandWrapper>> e1 : e.getValue().entrySet()) {
                Integer level = e1.getKey();
                sb.append("| |").append(level).append("| | | |\n");
                for (CommandWrapper w : e1.getValue()) {
                    sb.append("| | |").append(w.commandName).append("|").append(w.getCommandDescription()).append("|").append(w.getTargets()).append("|\n");
                }
            }
        }
        // The common tables have no subsystem column, since their commands are merged across all
        // agents.
        sb.append("\n\nCommon ACTION commands").append("\n\n");
        sb.append("| |Level|Command|Description|Targets|\n");
        for (Entry<Integer, Set<CommandWrapper>> e1 : commonActionCommands.entrySet()) {
            Integer level = e1.getKey();
            sb.append("| |").append(level).append("| | | |\n");
            for (CommandWrapper w : e1.getValue()) {
                sb.append("| | |").append(w.commandName).append("|").append(w.getCommandDescription()).append("|").append(w.getTargets()).append("|\n");
            }
        }
         sb.append("\n\nSubsysem specific QUERY commands").append("\n\n");
        sb.append("|Subsystem|Level|Command|Description|Targets|\n");
        for (Entry<AgentInfo, TreeMap<Integer, Set<CommandWrapper>>> e : subsystemSpecificQueryCommands.entrySet()) {
            AgentInfo ai = e.getKey();
            sb.append("|").append(ai.getAgentProperty("agentDescription")).append("| | | | |\n");

            for (Entry<Integer, Set<CommandWrapper>> e1 : e.getValue().entrySet()) {
                Integer level = e1.getKey();
                sb.append("| |").append(level).append("| | | |\n");
                for (CommandWrapper w : e1.getValue()) {
                    sb.append("| | |").append(w.commandName).append("|").append(w.getCommandDescription()).append("|").append(w.getTargets()).append("|\n");
                }
            }
        }
        sb.append("\n\nCommon QUERY commands").append("\n\n");
        sb.append("| |Level|Command|Description|Targets|\n");
        for (Entry<Integer, Set<CommandWrapper>> e1 : commonQueryCommands.entrySet()) {
            Integer level = e1.getKey();
            sb.append("| |").append(level).append("| | | |\n");
            for (CommandWrapper w : e1.getValue()) {
                sb.append("| | |").append(w.commandName).append("|").append(w.getCommandDescription()).append("|").append(w.getTargets()).append("|\n");
            }
        }
        return sb.toString();
    }

    // Special handling for certain components: if we find this pattern, then do not print out a list of all the specific instances, but instead a 'summary' pattern
    private static final Pattern RebPattern = Pattern.compile("R(\\d\\d)/Reb(.)");   //... R17/RebC
    /**
     * Matches a sensor path such as R17/RebC/S22.
     */
    private static final Pattern SensorPattern = Pattern.compile("R(\\d\\d)/Reb(.)/S(.\\d)"); //..R17/RebC/S22
    private static final Pattern BiasPattern = Pattern.compile("R(\\d\\d)/Reb(.)/Bias(\\d)");   // R17/RebC/Bias6
    private static final Pattern BiasOrDACPattern = Pattern.compile("R(\\d\\d)/Reb(.)/(Bias(\\d)|DAC)");   // R17/RebC/Bias6 OR R17/RebC/DAC
    private static final Pattern AspicPattern = Pattern.compile("R(\\d\\d)/Reb(.)/S(.\\d)/ASPIC(\\d)");   // R17/RebC/S22/ASPIC1
    private static final Pattern PowerSupplyPattern = Pattern.compile("RebPS/P(\\d\\d)");   //RebPS/P10
    private static final Pattern CryoPattern = Pattern.compile("Cryo(\\d)");   //Cryo1
    private static final Pattern CryoMaq20Pattern = Pattern.compile("Cryo(\\d)/Maq20");   //Cryo1/Maq20
    private static final Pattern ColdPattern = Pattern.compile("Cold(\\d)");
 

    /**
     * Kept in insertion order, and getTargets returns the first key whose pattern matches every
     * target: targets like R17/RebC/Bias6 match both the Bias pattern and the Bias-or-DAC
     * pattern, and the Bias key, put first, is printed.
     */
    private static Map<String, Pattern> specialPatterns = new LinkedHashMap();

    static {
        specialPatterns.put("R*/Reb*", RebPattern);
        specialPatterns.put("R*/Reb*/S*",SensorPattern);
        specialPatterns.put("R*/Reb*/Bias*", BiasPattern);
        specialPatterns.put("R*/Reb*/Bias* and R*/Reb*/DAC", BiasOrDACPattern);
        specialPatterns.put("R*/Reb*/S*/ASPIC*", AspicPattern);
        specialPatterns.put("RebPs/P*", PowerSupplyPattern);
        specialPatterns.put("Cryo*", CryoPattern);
        specialPatterns.put("Cryo*/Maq20", CryoMaq20Pattern);
        specialPatterns.put("Cold*", ColdPattern);
        
    }

    /**
     * Encapsulates a DictionaryCommand and collects the targets.
     */
    private static class CommandWrapper implements Comparable {

        public final String commandName;
        public final String commandDescription; // Newlines replaced by spaces, tabs stripped, bars replaced by slashes
        public final int level;
        private final CommandCategory category;
        private final CommandType type;
        public final Set<String> targets = new TreeSet<>();

        public CommandWrapper(DictionaryCommand cmd) {
            commandName = cmd.getCommandName();
            // A "|" would start a new markdown column and a newline would end the row, so the
            // description is flattened to fit in one table cell.
            commandDescription = cmd.getDescription().replaceAll("\n", " ").replaceAll("\t", "").replace("|", "/");
            category = cmd.getCategory();
            type = cmd.getType();
            level = cmd.getLevel();
        }

        @Override
        public boolean equals(Object obj) {
            CommandWrapper cw = (CommandWrapper) obj;
            // Category and type are not compared, and hashCode below uses the same three fields.
            return cw.commandName.equals(commandName) && cw.commandDescription.equals(commandDescription) && cw.level == level;
        }

        @Override
        public int hashCode() {
            return 123 + commandName.hashCode() + 12 * commandDescription.hashCode() + 123 * (level + 3);
        }

        public void addTarget(String target) {
            targets.add(target);
        }
 
        public String getCommandDescription() {
            // A single space keeps the markdown cell from collapsing when the description is
            // empty.
            return commandDescription.isEmpty() ? " ":commandDescription;
        }

        public String getTargets() {
            // Checked in this order: multi-target non-USER configuration commands are summarized
            // before any pattern matching.
            if (type == CommandType.CONFIGURATION && category != CommandCategory.USER && targets.size() > 1) {
                return "Any Component with Configuration Parameters";
            } else if (commandName.equals("getValue") && category == CommandCategory.CORE) {
                return "All Channels";
            } else if (commandName.equals("printComponentConfigurationParameters")) {
                return "All Components with Configuration Parameters";
            } else if (targets.size() > 1) { // check patterns
                for (Entry<String, Pattern> e : specialPatterns.entrySet()) {
                    Pattern p = e.getValue();
                    boolean match = true;
                    for (String target : targets) {
                        if (!p.matcher(target).matches()) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return e.getKey();
                    }
                }
            }
            // TreeSet.toString gives "[a, b]", which becomes "a, b". No targets gives " ".
            String ret = targets.toString().replace("[", "").replace("]", "");
            return ret.isEmpty()?" ":ret;
        }

        @Override
        public int compareTo(Object t) {
            CommandWrapper cw = (CommandWrapper) t;
            // Rows within a level sort alphabetically by command name; commands of one name with
            // other descriptions (overloads) each keep a row.
            int byName = commandName.compareTo(cw.commandName);
            return byName != 0 ? byName : commandDescription.compareTo(cw.commandDescription);
        }

    }

    /**
     *
     * An AgentCommandDictionaryListener implementation which collects the
     * command dictionaries.
     *
     *
     */
    private class DictionaryListener implements AgentCommandDictionaryService.AgentCommandDictionaryListener {

        /**
         * Map of AgentInfo objects (which identify an agent) and other maps
         * which contain Dictionaries of the command targets addressed via such
         * agent.
         */
        private Map<AgentInfo, Map<String, Dictionary>> dictionaries = new HashMap<>();

        /**
         * Adds command dictionary to local map.
         *
         * @param evt An AgentCommandDictionaryEvent object.
         */
        @Override
        public void commandDictionaryUpdate(AgentCommandDictionaryEvent evt) {
            // Only ADDED events are kept. A later ADDED event for the same AgentInfo replaces the
            // earlier map, and all other event types are ignored.
            if (evt.getEventType() == AgentCommandDictionaryEvent.EventType.ADDED) {
                dictionaries.put(evt.getAgentInfo(), evt.getDictionary());
            }
        }

        /**
         * An accessor to the dictionary map.
         *
         * @return dictionaries Map of AgentInfo's (which identify an agent)
         * and other maps which contain Dictionaries, each of which contain a
         * collection of commands.
         */
        Map<AgentInfo, Map<String, Dictionary>> getDictionaries() {
            return dictionaries;
        }
    }

    public static void main(String[] args) throws Exception {

        DumpCommands agent = new DumpCommands();
        agent.startAgent();

        System.out.println("Wait 15 seconds to collect all dictionaries.");
        try {
            // Gives the agent time to see the other agents before the dump. An interrupt is
            // ignored and the dump simply starts early.
            Thread.sleep(15000);
        } catch (InterruptedException e) {
        }
        String commands = agent.dumpDictionaryCommands();
        // The content is markdown tables, despite the file name.
        Path filePath = Paths.get("commandsAndLevels.csv");
        try {
            // Overwrites any existing file of this name.
            Files.writeString(filePath, commands, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            System.out.println("Commands written to file " + filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        agent.shutdownAgent();
        // Ends the JVM whatever threads are still running after shutdown.
        System.exit(0);
    }
}
