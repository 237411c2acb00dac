/*
 * Sends a fixed burst of test commands as a console agent: main creates the agent and starts it,
 * and doStart sends nine sets of three DummyCommand requests, one each to "dummy" and its "unit1"
 * and "unit2" paths, pausing two seconds after each set.
 */
package org.galvirio.ccs.subsystems.console;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;

public class DummyConsole extends Subsystem {

    public DummyConsole() {
        super("dummyConsole", AgentInfo.AgentType.CONSOLE);
    }

    public static void main(String[] args) {
        DummyConsole s = new DummyConsole();
        s.start();
    }

    @Override
    public void doStart() {
        // Runs for i = 1 through 9, so 27 commands go out in all, each payload tagged with its set
        // number, such as "u2 4".
        for (int i=1; i<10; i++) {
            System.out.println("sending set "+i);
            CommandRequest c = new DummySubsystem.DummyCommand(getAgentInfo(), "dummy", "main "+Integer.toString(i));
            getMessagingAccess().sendCommandRequest(c, null);
            c = new DummySubsystem.DummyCommand(getAgentInfo(), "dummy/unit1", "u1 "+Integer.toString(i));
            getMessagingAccess().sendCommandRequest(c, null);
            c = new DummySubsystem.DummyCommand(getAgentInfo(), "dummy/unit2", "u2 "+Integer.toString(i));
            getMessagingAccess().sendCommandRequest(c, null);
            System.out.println("sent set "+i);
            try {
                Thread.sleep(2*1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

}
