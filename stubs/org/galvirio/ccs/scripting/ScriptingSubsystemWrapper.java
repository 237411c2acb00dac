/*
 * Stand-in for the control framework's ScriptingSubsystemWrapper (see README, stubs/).
 */
package org.galvirio.ccs.scripting;

import org.galvirio.ccs.bus.messages.CommandRequest;

/**
 * A script's handle on one target of the bus.
 */
public class ScriptingSubsystemWrapper {

    private final String target;

    ScriptingSubsystemWrapper(String target) {
        this.target = target;
    }

    /**
     * Sends the command with its arguments to the target and waits for its answer.
     *
     * @return the command's return value; its exception (or a refusal or timeout) when
     * CCS.getThrowExceptions() is false
     * @throws Exception the command's exception (or a refusal or timeout) when
     * CCS.getThrowExceptions() is true
     */
    public Object sendCommand(String command, Object... args) throws Exception {
        Object answer;
        try {
            answer = CCS.invoke(new CommandRequest(target, command, args));
        } catch (Exception ex) {
            answer = ex;
        }
        if (answer instanceof Exception && CCS.getThrowExceptions()) {
            throw (Exception) answer;
        }
        return answer;
    }
}
