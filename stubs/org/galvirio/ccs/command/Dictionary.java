/*
 * Stand-in for the control framework's command Dictionary (see README, stubs/).
 */
package org.galvirio.ccs.command;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galvirio.ccs.command.annotations.Command;

/**
 * The commands of a target: the @Command methods of the agent's class.
 */
public class Dictionary implements Iterable<DictionaryCommand>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<DictionaryCommand> commands = new ArrayList<>();

    public Dictionary(Class<?> agentClass) {
        for (Method method : agentClass.getMethods()) {
            Command command = method.getAnnotation(Command.class);
            if (command != null) {
                commands.add(new DictionaryCommand(method.getName(), command));
            }
        }
    }

    @Override
    public Iterator<DictionaryCommand> iterator() {
        return commands.iterator();
    }
}
