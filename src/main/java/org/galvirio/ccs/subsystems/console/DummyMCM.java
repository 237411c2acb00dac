/*
 * Acts as a bus master that sends the same three DummyCommand requests as the console test, but
 * without end: each pass targets "dummy", "dummy/unit1" and "dummy/unit2" with the pass number in
 * the payload, then waits two seconds.
 */
package org.galvirio.ccs.subsystems.console;

import org.galvirio.ccs.BusMaster;
import org.galvirio.ccs.bus.messages.CommandRequest;

public class DummyMCM extends BusMaster {

    public static void main(String[] args) {
        DummyMCM s = new DummyMCM();
        s.start();
    }

    public DummyMCM() {
        super("dummyMCM", null);
    }

    @Override
    public void doStart() {
        int i = 1;
        // The loop has no exit, so doStart never returns; an interrupt during the pause is printed
        // and the next pass follows.
        while (true) {
            CommandRequest c = new DummySubsystem.DummyCommand(getAgentInfo(), "dummy", "main " + Integer.toString(i));
            getMessagingAccess().sendCommandRequest(c, null);
            c = new DummySubsystem.DummyCommand(getAgentInfo(), "dummy/unit1", "u1 " + Integer.toString(i));
            getMessagingAccess().sendCommandRequest(c, null);
            c = new DummySubsystem.DummyCommand(getAgentInfo(), "dummy/unit2", "u2 " + Integer.toString(i));
            getMessagingAccess().sendCommandRequest(c, null);
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            i++;
        }
    }

}
