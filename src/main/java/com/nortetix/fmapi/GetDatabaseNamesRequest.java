/*
 * Lists databases through the Data API's databases route, using basic authentication instead of a
 * session token, and returns their names. prepareRequest first adds any query parameters to the
 * route. parseToJson turns the unsupported-version error into a DataAPIException with a clearer
 * message, and parse() extracts the names, logging the raw JSON when it cannot.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Retrieves the list of database names from the server.
 * <b>Note:</b> this is not supported by FileMaker Server 17.
 */
public class GetDatabaseNamesRequest extends DataApiRequest<List<String>> {

    private final static Logger log = Logger.getLogger(GetDatabaseNamesRequest.class.getName());

    @Override
    protected ExecuteResult<List<String>> _execute(@NotNull DataClient dataClient) throws IOException {
        StringBuilder queryBuilder = new StringBuilder();
        // A null body means only the query string is filled; it is appended to the route below.
        prepareRequest(queryBuilder, null);
        String route = "/fmi/data/v1/databases";

        //This request uses basic authentication rather than a session token
        HttpURLConnection connection = dataClient.openRequest(route + queryBuilder.toString(), "GET", null, AuthType.basic);
        prepareConnection(connection);

        return new ExecuteResult<List<String>>(connection, this, "GetDatabaseNamesRequest") {
            @Override
            public List<String> parse() {
                JsonNode node = GetDatabaseNamesRequest.this.getParsedJsonResult();
                try {
                    // findValuesAsText gathers every "name" value at any depth under "databases";
                    // a missing "databases" key makes get return null, so this throws and the
                    // catch logs the whole response before rethrowing.
                    return node.get("databases").findValuesAsText("name");
                } catch(Exception e){
                    GetDatabaseNamesRequest.log.log(Level.SEVERE, "Could not parse JSON data for list of database names:\n" + node, e);
                    throw e;
                }
            }
        };
    }

    @Override
    protected @NotNull JsonNode parseToJson(ExecuteResult<List<String>> executeResult, DataClient apiClient, Integer httpResponseCode) throws IOException {
        JsonNode node;
        try {
            // Only UnsupportedFileMakerVersionException is translated, keeping its HTTP code,
            // FileMaker code, URL and cause; other failures propagate unchanged.
            node = super.parseToJson(executeResult, apiClient, httpResponseCode);
        } catch (UnsupportedFileMakerVersionException e){
            throw new DataAPIException("FileMaker Server 17 does not support the ability to get a list of database names. Upgrade to 18, or enter the database name manually.", e.getHttpErrorCode(), e.getFilemakerErrorCode(), e.getUrl(), false, e);
        }
        return node;
    }
}
