/*
 * Provides the worker agent named "dummy" that the console and master programs address, and the
 * DummyCommand type they send. Its doStart launches a background thread that publishes a status
 * value every second and raises a periodic alarm, then returns at once.
 */
package org.galvirio.ccs.subsystems.console;

import org.apache.log4j.Logger;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;

public class DummySubsystem extends Subsystem {

    protected static Logger log = Logger.getLogger("lsst.ccs.test.DummySubsystem");

    public static void main(String[] args) {
        System.out.println("log4j config = " + System.getProperty("log4j.configuration"));
        DummySubsystem s = new DummySubsystem();
        log.info("dummy subsystem created, will start");
        System.out.println("dummy subsystem created, will start");
        s.start();
    }

    public DummySubsystem() {
        super("dummy", AgentInfo.AgentType.WORKER);
    }

    public static class DummyCommand extends CommandRequest {

        private static final long serialVersionUID = -7319376291793709178L;

        String data;

        public DummyCommand(AgentInfo agentInfo, String destination, String data) {
            super(destination, "");
            this.data = data;
        }
    }

    @Override
    public void doStart() {
        new Thread() {
            @Override
            public void run() {
                int n = 0;
                while (true) {
                    log.info("dummy publishing");
                    publishStatus("singledata", 12);
                    // The post-increment tests the old value, so alarms fire when n is 0, 10, 20
                    // and so on: on the first pass and then every tenth pass.
                    if (n++ % 10 == 0) {
                        raiseAlarm("Sun has gone supernova");
                    }
                    // An interrupt only ends the current one-second wait early; the loop carries
                    // on.
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }.start();
    }

    public void sleep(int sec) {
        System.out.println("*** SLEEPING " + sec);
        try {
            // Multiplying by 1000L makes the product a long, so large second counts do not
            // overflow int.
            Thread.sleep(sec * 1000L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
