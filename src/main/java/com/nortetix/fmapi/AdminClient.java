/*
 * Admin API client. It supplies the Admin API login and logout routes, reports whether a scheduled
 * backup is running, and caches the server metadata after the first fetch. A static counter tracks
 * clients that have been created but not yet closed, and this count is only used for a fine-level
 * log message.
 */
package com.nortetix.fmapi;

import com.nortetix.shared.Retry;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class AdminClient extends APIClient {
    private static final Logger log = Logger.getLogger(AdminClient.class.getName());
    private static final AtomicInteger adminClientCount = new AtomicInteger();

    private MetadataResponse metadata;

    public AdminClient(String username, String password, String serverAddress) {
        super(username, password, serverAddress);
        // Incremented once per construction and decremented in close(). A value above one means
        // earlier clients are still open.
        int newClientCount = adminClientCount.incrementAndGet();
        if (newClientCount > 1) {
            log.fine("There are currently " + newClientCount + " admin clients that have not been closed yet.");
        }
    }

    public void login() throws IOException {
        super.login("/fmi/admin/api/v2/user/auth");
    }

    @Override
    public void close() {
        adminClientCount.decrementAndGet();
        logout();
    }

    @Override
    protected void logout() {
        // The current token is part of the logout path. If there is no token,
        // APIClient.logout(route) does nothing.
        String route = "/fmi/admin/api/v2/user/auth/" + getAuthToken();
        super.logout(route);
    }

    //---------------------------------------- Backup Process Monitor ----------------------------------------------------------

    public boolean isBackupProcessRunning() throws IOException {
        // Only a DataAPIException with HTTP status 502 and FileMaker error code -1 is passed to
        // Retry. Anything else is rethrown at once.
        return new Retry("Check whether backup process is running") {
            @Override
            protected void shouldRetry(@NotNull Exception e) throws Exception {
                if (e instanceof DataAPIException dapiException) {
                    if (dapiException.getHttpErrorCode() == 502 && dapiException.getFilemakerErrorCode() == -1) {
                        return;
                    }
                }
                throw e;
            }
        }.doTask(3, 1000, DataAPIException.class, (whichAttempt, maxAttempts) -> {
            Collection<Schedule> schedules = new GetSchedulesRequest().execute(this).parse();
            // Counts as running when any schedule with a non-null backup type reports status
            // RUNNING. An empty schedule list gives false.
            return schedules.stream().filter(schedule -> schedule.getBackupType() != null).anyMatch(schedule -> "RUNNING".equals(schedule.getStatus()));
        });
    }

    //-------------------------------- Database and Server Info -------------------------------------------------------

    public MetadataResponse getMetadata() throws IOException {
        // The cache is checked and filled under the lock, but the request itself runs outside it,
        // so a slow request doesn't block other synchronized calls. Two threads that both find no
        // metadata each send the request, and the last result stored wins.
        synchronized (this) {
            if (this.metadata != null) {
                return metadata;
            }
        }
        MetadataResponse result = new MetadataRequest().execute(this).parse();
        synchronized (this) {
            this.metadata = result;
        }
        return this.metadata;
    }
}
