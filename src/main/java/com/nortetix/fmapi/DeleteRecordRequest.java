/*
 * Deletes one record, by id, on a layout through the Data API. The constructor checks that the id
 * text is a non-negative whole number. _execute fills the database name, layout and id into the
 * route, opens a DELETE connection, and applies the scripting settings through prepareConnection
 * and prepareRequest. It then connects and wraps the connection in an EmptyExecuteResult, whose
 * parse() yields null.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.jetbrains.annotations.NotNull;

public class DeleteRecordRequest
    extends ScriptableRequest<DeleteRecordRequest, Void>
{
    private final String recordId;

    public DeleteRecordRequest(String layout, String recordId)
    {
        super(layout);

        int parsedRecordId;
        try
        {
            // parseInt accepts a leading sign, so "-3" passes here and the next check rejects it.
            // "abc", or a value beyond int range such as "2147483648", throws and becomes
            // IllegalArgumentException. The field keeps the original text, so "007" goes into the
            // route as "007".
            parsedRecordId = Integer.parseInt(recordId);
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("The recordId string passed into the DeleteRecordRequest is not a positive whole number.");
        }
        if (parsedRecordId < 0)
            throw new IllegalArgumentException("The recordId cannot be negative");

        this.recordId = recordId;
    }

    public DeleteRecordRequest(String layout, int recordId)
    {
        // The int overload goes through the same string check, so a negative int is rejected as
        // well.
        this(layout, String.valueOf(recordId));
    }

    @Override
    public ExecuteResult<Void> _execute(@NotNull DataClient dataClient)
        throws IOException
    {
        ObjectNode postBody = dataClient.getObjectMapper().createObjectNode();

        String apiRoute = IOUtils.urlEncoded("/fmi/data/v1/databases/%s/layouts/%s/records/%s",
            dataClient.getDatabaseName().get(), getLayout(), recordId);

        HttpURLConnection connection = dataClient.openRequest(apiRoute, "DELETE", "application/json");
        // Connection settings must be applied before connect(), because HttpURLConnection refuses
        // request properties once it is connected.
        prepareConnection(connection);

        prepareRequest(null, postBody);
        connection.connect();

        return new EmptyExecuteResult(connection, this, "Delete record");
    }
}
