/*
 * Holds the server URL, credentials and session token for a FileMaker Server API client, and
 * builds the authenticated HttpURLConnection objects that request classes send. Most requests go
 * through openRequest, which logs in on demand by calling the subclass login(); that calls
 * login(route), which runs a LoginRequest and stores the parsed token in authToken. logout(route)
 * ends the server session and clears the token. close() logs out and then sets closed, after which
 * login(route) refuses to run. The token and the SSL flag are read and written under this object's
 * monitor.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.Region;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public abstract class APIClient implements AutoCloseable {
    private static final Logger log = Logger.getLogger(APIClient.class.getName());
    private static final String FMCLOUD_CLIENTID = "YOUR_FMCLOUD_CLIENT_ID";
    private static final String FMCLOUD_POOLID = "YOUR_FMCLOUD_POOL_ID";
    private static final Region FMCLOUD_AUTH_REGION = Region.usWest2;

    protected final URL server;
    private final String username;
    private final String password;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String clientDescription;
    /**
     * Null means no session. openRequest logs in when it sees null, and isFileMakerCloud uses it
     * to choose between asking the server and checking fmidToken.
     */
    private @Nullable String authToken = null;
    /**
     * Defaults to true. openRequest reads it under the lock for every new connection, so a change
     * affects only later requests.
     */
    private boolean sslChecking = true;
    // Set when talking to FileMaker Cloud; sent as the "Fmid" Authorization header on basic-auth requests
    private String fmidToken;

    /**
     * Set once close() has been called; the client can't be logged in again afterwards.
     */
    private boolean closed = false;

    public APIClient(String username, String password, URL serverAddress, @Nullable String clientDescription) {
        this.server = serverAddress;
        this.username = username;
        this.password = password;
        this.clientDescription = clientDescription;
    }

    public APIClient(String username, String password, URL serverAddress) {
        this(username, password, serverAddress, null);
    }

    APIClient(String username, String password, String serverAddress) {
        this(username, password, IOUtils.toUrl(serverAddress));
    }

    /**
     * Indicates whether we validate SSL certificates received from the server.
     * This is an absolute necessity in production
     */
    synchronized boolean isSslChecking() {
        return sslChecking;
    }

    /**
     * @param checking  false to accept SSL certificates that can't be validated
     */
    synchronized public void setSslValidation(boolean checking) {
        sslChecking = checking;
    }

    public URL getServer() {
        return server;
    }

    public String getClientDescription() {
        return clientDescription;
    }
    //------------------------------------------- Authentication --------------------------------------------------------

    public abstract void login() throws IOException;

    /**
     * Refuses to run once close() has run. Any existing token is logged out first, so re-logging
     * in doesn't leave the old session open on the server. This method is not synchronized itself;
     * openRequest calls it while holding the monitor.
     */
    void login(String route) throws IOException {
        if (closed) throw new IllegalStateException("This client object has already had close() called on it, you cannot continue to use it (auth token " + this.authToken + ")");
        if (this.authToken != null) logout();
        ExecuteResult<String> loginExecution = new LoginRequest(route).execute(this);
        this.authToken = loginExecution.parse();
    }

    @Override
    synchronized public void close() {
        // Logs out before setting closed, so the session token is released while login is still
        // allowed.
        this.logout();
        closed = true;
    }

    protected abstract void logout(); // Subclasses supply the logout route

    /**
     * Does nothing when there is no token. A failed logout request is only logged, and the token
     * is cleared either way, so afterwards the client always counts as logged out.
     */
    protected void logout(String route) {
        if (this.authToken != null) {
            try {
                new LogoutRequest(route).execute(this).parse();
            } catch (IOException e) {
                log.log(Level.WARNING, "Logout failed", e);
            }
            this.authToken = null;
            log.config("Logged out for APIClient " + this);
        }
    }

    /**
     * @return True if this client talks to FileMaker Cloud
     */
    public boolean isFileMakerCloud() throws IOException {
        // Before login, this sends a ProductInfoRequest to ask the server. After login, it answers
        // from whether an fmidToken is set.
        if (this.authToken == null) {
            // We haven't logged in, let's check the server to see if it's FileMaker cloud
            return new ProductInfoRequest().execute(this).parse().requiresFMID();
        } else {
            return fmidToken != null;
        }
    }

    //-------------------------------------- HTTP Request Handling ------------------------------------------------------

    HttpURLConnection openRequest(String route, String reqMethod, @Nullable String contentType) throws IOException {
        return openRequest(route, reqMethod, contentType, AuthType.filemaker);
    }

    HttpURLConnection openRequest(String route, String reqMethod, @Nullable String contentType, AuthType authType) throws IOException {
        URL url = new URL(server, route);
        HttpURLConnection connection = DataAPIUtils.startRequest(url, reqMethod, contentType);
        connection.setUseCaches(false);
        connection.setRequestProperty("randomHeader", UUID.randomUUID().toString());
        // Checking the token, logging in and setting the header happen under one lock, so two
        // threads can't both see null and log in twice. Other synchronized calls wait while a
        // login is in progress.
        synchronized (this) {
            if (authType == AuthType.filemaker) {
                if (authToken == null) {
                    this.login();
                }
                IOUtils.setBearerTokenAuthentication(connection, this.authToken);
            } else if (authType == AuthType.basic) {
                if (fmidToken == null) {
                    IOUtils.setRequestAuthentication(connection, this.username, this.password);
                } else {
                    connection.setRequestProperty("Authorization", "Fmid " + fmidToken);
                }
            }
            if (!this.isSslChecking()) {
                HttpClientUtils.trustInvalidCertificates(connection, true, true);
            }
        }
        // Only the port is checked, whatever the host is.
        if (url.getPort() == 3000) {    // Requests on port 3000 are marked as coming from localhost
            connection.addRequestProperty("x-forwarded-for", "127.0.0.1");
        }
        return connection;
    }

    final String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    public String getFmidToken() {
        return fmidToken;
    }

    synchronized public String getAuthToken() {
        return authToken;
    }

    synchronized void setAuthToken(@Nullable String authToken) {
        this.authToken = authToken;
    }

    ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @Override
    public String toString() {
        return "APIClient{" +
                "server=" + server +
                ", username='" + username + '\'' +
                '}';
    }
}
