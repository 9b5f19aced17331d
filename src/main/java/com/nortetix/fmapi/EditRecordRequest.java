/*
 * Changes the field values of one record by sending a PATCH through the Data API. The body gets
 * recordData's JSON under fieldData, and prepareRequest then adds the scripting options to the
 * same body. The body is written with the client's ObjectMapper to the connection's output stream.
 * getResponseCode() waits for the server's reply before an EmptyExecuteResult is returned.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.jetbrains.annotations.NotNull;

public class EditRecordRequest
    extends ScriptableRequest<EditRecordRequest, Void>
{
    private final int recordId;
    private final RecordData recordData;

    public EditRecordRequest(String layout, int recordId, RecordData recordData)
    {
        super(layout);

        this.recordId = recordId;
        this.recordData = recordData;
    }

    @Override
    public ExecuteResult<Void> _execute(@NotNull DataClient dataClient)
        throws IOException, DataAPIException
    {
        ObjectNode postBody = dataClient.getObjectMapper().createObjectNode();

        String apiRoute = IOUtils.urlEncoded("/fmi/data/v1/databases/%s/layouts/%s/records/%s",
            dataClient.getDatabaseName().get(), getLayout(), recordId);

        HttpURLConnection connection = dataClient.openRequest(apiRoute, "PATCH", "application/json");
        prepareConnection(connection);

        // fieldData is set before prepareRequest, so both sets of keys end up in the one body that
        // is written.
        postBody.set("fieldData", recordData.getJson());
        prepareRequest(null, postBody);
        // try-with-resources closes the request stream, which must happen before the response can
        // be read.
        try(OutputStream stream = connection.getOutputStream())
        {
            dataClient.getObjectMapper().writeValue(stream, postBody);
        }
        // Blocks until the server answers; the returned code is not used here.
        connection.getResponseCode();

        return new EmptyExecuteResult(connection, this, "Edit record");
    }


}
