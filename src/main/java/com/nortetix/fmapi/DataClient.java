/*
 * Data API session client bound to an optional database. When a name is set, login and logout use
 * the sessions route for that database, and otherwise the route without a database; the inherited
 * APIClient does the request work.
 */
package com.nortetix.fmapi;

import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * FileMaker Data API client or connection to Data API.
 *
 */
public class DataClient extends APIClient {
    private final @Nullable String databaseName;

    /**
     * The server address string is turned into a URL here, before any request.
     */
    public DataClient(@Nullable String databaseName, String username, String password, String serverAddress, @Nullable String clientDescription) {
        super(username, password, IOUtils.toUrl(serverAddress), clientDescription);
        this.databaseName = databaseName;
    }

    /**
     * Create client without a client description.
     */
    public DataClient(@Nullable String databaseName, String username, String password, String serverAddress) {
        this(databaseName, username, password, serverAddress, null);
    }

    @Override
    public void login() throws IOException {
        String route;
        if (StringUtils.isEmpty(databaseName)) {
            route = "/fmi/data/v1/databases/sessions";
        } else {
            route = IOUtils.urlEncoded("/fmi/data/v1/databases/%s/sessions", databaseName);
        }

        super.login(route);
    }

    @Override
    protected void logout() {
        // Building the route and logging out happen under the client's lock, so other code
        // synchronized on this client waits until the session in the route has been logged out.
        synchronized (this) {
            String route;
            if (StringUtils.isEmpty(databaseName)) {
                route = "/fmi/data/v1/databases/sessions/" + getAuthToken();
            } else {
                route = IOUtils.urlEncoded("/fmi/data/v1/databases/%s/sessions/%s", databaseName, getAuthToken());
            }
            super.logout(route);
        }
    }

    /**
     * Empty when the client was built without a database; requests that need one, such as record
     * creation, call get on it.
     */
    public Optional<String> getDatabaseName() {
        return Optional.ofNullable(databaseName);
    }

    @Override
    public String toString() {
        return "DataClient{" +
                "server=" + server +
                ", databaseName='" + databaseName + '\'' +
                ", username='" + getUsername() + '\'' +
                '}';
    }
}
