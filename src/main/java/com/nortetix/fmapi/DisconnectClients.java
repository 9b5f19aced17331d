package com.nortetix.fmapi;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Waits until the clients of the given disconnect requests are no longer connected to the server,
 * polling the list of connected clients until none of them remain.
 */
public class DisconnectClients
{
    private static final Logger log = Logger.getLogger(DisconnectClients.class.getName());
    private DatabaseClientsResponse lastStatus;

    private final List<ExecuteResult<?>> disconnects;
    private Thread thread = null;

    /**
     * @param disconnects each DisconnectClientRequest's clientId is read to know which clients to monitor until disconnected.
     */
    public DisconnectClients(List<ExecuteResult<?>> disconnects)
    {
        // Copied because the worker removes entries as clients leave. The caller's list stays
        // unchanged.
        this.disconnects = new ArrayList<>(disconnects);
    }

    public CompletableFuture<Void> parse(AdminClient adminClient)
    {
        CompletableFuture<Void> result = new CompletableFuture<>()
        {
            // Marks the future canceled; the worker stops at its next pass, or at once when interrupted.
            @Override
            public boolean cancel(boolean mayInterruptIfRunning)
            {
                log.warning("DisconnectClients was canceled. Last status:\n" + lastStatus);
                boolean canceled = super.cancel(mayInterruptIfRunning);
                if (thread != null && mayInterruptIfRunning)
                    thread.interrupt();

                return canceled;
            }
        };

        thread = new Thread("Wait for " + disconnects.size() + " clients to disconnect")
        {
            @Override
            public void run()
            {
                try
                {
                    // Polls every 5 seconds with no time limit. An empty list completes at once. A
                    // client that never leaves keeps this running until canceled.
                    while(!disconnects.isEmpty() && !result.isCancelled())
                    {
                        lastStatus = new GetDatabaseClientsRequest().execute(adminClient).parse();
                        Set<String> connectedClients = lastStatus.getDatabaseClients().stream().map(DatabaseClient::getId).collect(Collectors.toSet());

                        ListIterator<ExecuteResult<?>> it = disconnects.listIterator();
                        while(it.hasNext())
                        {
                            ExecuteResult<?> disconnect = it.next();
                            // Every result must come from a DisconnectClientRequest. Any other
                            // kind throws ClassCastException, which fails the future.
                            String pendingDisconnectId = ((DisconnectClientRequest) disconnect.getRequest()).getClientId();
                            if(connectedClients.contains(pendingDisconnectId))
                                continue;

                            it.remove();
                            log.info("Client " + pendingDisconnectId + " was successfully disconnected");
                        }

                        if(!disconnects.isEmpty())
                        {
                            log.info("Still waiting for " + disconnects.size() + " more clients to disconnect");
                            Thread.sleep(5000);
                        }
                    }
                    result.complete(null);
                }
                catch(Throwable t)
                {
                    // This also catches the InterruptedException from sleep after cancel(true).
                    result.completeExceptionally(t);
                }
            }
        };
        thread.start();

        return result;
    }
}
