/*
 * Stand-in for the control framework's DictionaryCommand (see README, stubs/).
 */
package org.galvirio.ccs.command;

import java.io.Serializable;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandCategory;
import org.galvirio.ccs.command.annotations.Command.CommandType;

/**
 * One command of a dictionary, as its @Command describes it.
 */
public class DictionaryCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String commandName;
    private final String description;
    private final CommandType type;
    private final CommandCategory category;
    private final int level;

    DictionaryCommand(String commandName, Command command) {
        this.commandName = commandName;
        description = command.description();
        type = command.type();
        category = command.category();
        level = command.level();
    }

    public String getCommandName() {
        return commandName;
    }

    public String getDescription() {
        return description;
    }

    public CommandType getType() {
        return type;
    }

    public CommandCategory getCategory() {
        return category;
    }

    public int getLevel() {
        return level;
    }
}
