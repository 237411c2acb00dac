/*
 * Forwards command requests to ConcurrentMessagingUtils.sendSynchronousCommand, passing either a
 * per-call timeout or a stored default that can be read and changed.
 */
package org.galvirio.ccs.subsystem.shell;

import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;

class SynchronousCommandInvoker { 
    
    private int timeoutMillis;
    private final ConcurrentMessagingUtils sca;
    
    SynchronousCommandInvoker(ConcurrentMessagingUtils sca, int defaultTimeoutMillis) {
        this.timeoutMillis = defaultTimeoutMillis;
        this.sca = sca;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * The explicit timeout applies to this call only and leaves the stored default untouched.
     */
    public Object invoke(CommandRequest cmd, int timeoutMillis) throws Exception {        
        return sca.sendSynchronousCommand(cmd, timeoutMillis);
    }

    /**
     * Reads the stored default at call time, so setTimeoutMillis changes every later call.
     */
    public Object invoke(CommandRequest cmd) throws Exception {
        return sca.sendSynchronousCommand(cmd, timeoutMillis);
    }
        
    
            
}
