/*
 * Creates one record on a layout through the Data API: _execute posts the record's field data as
 * JSON to the layout's records route on the client's database and returns a result that carries no
 * value.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.jetbrains.annotations.NotNull;

public class CreateRecordRequest extends ScriptableRequest<CreateRecordRequest, Void> {
    private final @NotNull RecordData recordData;

    public CreateRecordRequest(String layout, @NotNull RecordData fieldData) {
        super(layout);
        this.recordData = fieldData;
    }

    @Override
    public @NotNull ExecuteResult<Void> _execute(@NotNull DataClient dataClient) throws IOException {
        ObjectNode body = dataClient.getObjectMapper().createObjectNode();
        // The client must carry a database name, because Optional.get throws
        // NoSuchElementException when the client was built without one.
        String route = IOUtils.urlEncoded("/fmi/data/v1/databases/%s/layouts/%s/records", dataClient.getDatabaseName().get(), getLayout());
        HttpURLConnection connection = dataClient.openRequest(route, "POST", "application/json");
        super.prepareConnection(connection);

        body.set("fieldData", recordData.getJson());
        // The null query selects body mode, so the request arguments are added to the JSON body
        // next to fieldData.
        prepareRequest(null, body);

        // SEND REQUEST
        try (OutputStream out = connection.getOutputStream()) {
            dataClient.getObjectMapper().writeValue(out, body);
        }

        // Reading the status code makes the request complete before the result is built from the
        // connection.
        connection.getResponseCode();
        return new EmptyExecuteResult(connection, this, "Create record");
    }
}
