/*
 * Stand-in for the control framework's SynchronousCommandAgent (see README, stubs/).
 */
package org.galvirio.ccs.bus.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.CommandOriginator;

/**
 * Sends command requests and waits for their answers.
 */
public class SynchronousCommandAgent {

    private final AgentMessagingLayer messagingAccess;

    public SynchronousCommandAgent(AgentMessagingLayer messagingAccess) {
        this.messagingAccess = messagingAccess;
    }

    /**
     * @return the command's return value, or the exception it threw
     * @throws Exception when the request is refused or not answered in time
     */
    public Object invoke(CommandRequest request, long timeoutMillis) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        messagingAccess.sendCommandRequest(request, new CommandOriginator() {
            @Override
            public void processNack(CommandNack nack) {
                answer.completeExceptionally(new IllegalArgumentException(nack.getReason()));
            }

            @Override
            public void processResult(CommandResult result) {
                answer.complete(result.getResult());
            }
        });
        try {
            return answer.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            throw (Exception) ex.getCause();
        } catch (TimeoutException ex) {
            throw new TimeoutException("no answer to " + request + " within " + timeoutMillis + " ms");
        }
    }
}
