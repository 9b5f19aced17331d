/*
 * Sends a logout as an HTTP DELETE to a caller-given route and keeps any logout failure from
 * propagating. execute wraps the inherited execute: on any exception it logs a warning and returns
 * a result with no connection whose parse yields null. _execute opens the DELETE connection with
 * 5-second timeouts. parseToJson connects and returns an empty JSON object, so the response body
 * is not read here.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class LogoutRequest extends com.nortetix.fmapi.ApiRequest<Void, APIClient> {
    private static final Logger log = Logger.getLogger(LogoutRequest.class.getName());
    /**
     * Path handed to client.openRequest; the constructor stores it without checks.
     */
    private final String route;

    public LogoutRequest(String route) {
        this.route = route;
    }

    @Override
    public com.nortetix.fmapi.ExecuteResult<Void> execute(@NotNull APIClient client) throws IOException {
        try {
            com.nortetix.fmapi.ExecuteResult<Void> result = super.execute(client);
            log.config("Logged out of " + client.getServer());
            return result;
        } catch (Exception exception) {
            log.log(Level.WARNING, "Exception during logout. Don't throw this exception because it will obscure the exception thrown by whatever real operation was attempted", exception);
            // This fallback result is built with a null connection.
            return new com.nortetix.fmapi.ExecuteResult<Void>(null, this, "logout") {
                public Void parse() {
                    return null;
                }
            };
        }
    }

    protected com.nortetix.fmapi.ExecuteResult<Void> _execute(APIClient client)
            throws IOException {
        // The label only feeds log text and the result description; any client that is not an
        // AdminClient is labelled Data API.
        String apiName = client instanceof AdminClient ? "Admin API" : "Data API";
        log.config("API client logging out of " + apiName + " with username '" + client.getUsername() + "'");
        HttpURLConnection conn = client.openRequest(route, "DELETE", "application/json");
        // 5000 ms for both connect and read keeps a logout from blocking long on an unresponsive
        // server.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        return new com.nortetix.fmapi.ExecuteResult<Void>(conn, this, "logout from " + apiName) {
            public Void parse() {
                return null;
            }
        };
    }

    @Override
    @NotNull
    protected JsonNode parseToJson(com.nortetix.fmapi.ExecuteResult<Void> executeResult, APIClient apiClient, Integer httpResponseCode)
            throws IOException {
        executeResult.getConnection().connect();
        log.config("API client FINISHED DELETE / logout " + (StringUtils.isEmpty(apiClient.getClientDescription()) ? "" : "for client '" + apiClient.getClientDescription() + "'") + "(This doesn't mean it completed successfully, just that we sent the DELETE request)");
        // The same empty object is returned whatever httpResponseCode is, so no status check
        // happens in this method.
        return objectMapper.createObjectNode();
    }
}
