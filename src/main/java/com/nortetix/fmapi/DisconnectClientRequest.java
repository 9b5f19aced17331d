/*
 * Sends a DELETE for one client id to the admin clients route, adding the optional message and
 * grace time as a query string. The returned result ignores the reply, and its parse() gives null.
 * DisconnectClients reads the id back through the package-private getter and polls until that
 * client no longer appears in the listing.
 */
package com.nortetix.fmapi;

import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Removes a client from the server based on its client ID.
 */
public class DisconnectClientRequest
    extends AdminAPIRequest<Void>
{
    private final String clientId;
    private final String messageText;
    private final Integer graceTimeSeconds;

    public DisconnectClientRequest(String clientId, @Nullable String messageText, @Nullable Integer graceTimeSeconds)
    {
        this.clientId = clientId;
        this.messageText = messageText;
        this.graceTimeSeconds = graceTimeSeconds;
    }

    @Override
    protected ExecuteResult<Void> _execute(AdminClient adminClient)
        throws IOException
    {
        // The message and the grace time go in the query, each only when given.
        Map<String, String> query = new LinkedHashMap<>();
        if (messageText != null)
            query.put("messageText", messageText);
        if (graceTimeSeconds != null)
            query.put("graceTime", String.valueOf(graceTimeSeconds));
        // With messageText "Bye" and graceTimeSeconds 30, the route ends in
        // "/clients/<id>?messageText=Bye&graceTime=30". The LinkedHashMap keeps that order. With
        // neither value, no "?" is added. The clientId is appended as given.
        String route = "/fmi/admin/api/v2/clients/" + clientId + (query.isEmpty() ? "" : "?" + IOUtils.urlEncodeMap(query));

        HttpURLConnection connection = adminClient.openRequest(route, "DELETE", "application/json");

        return new ExecuteResult<>(connection, this, "Disconnect client " + clientId)
        {
            @Override
            public Void parse()
            {
                return null;
            }
        };
    }

    /**
     * Package-private; DisconnectClients uses it to match this request against the ids that are
     * still connected.
     */
    String getClientId()
    {
        return clientId;
    }
}
