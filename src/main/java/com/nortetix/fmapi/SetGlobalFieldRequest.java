/*
 * Writes global field values for the client's database. The route is built from the database name,
 * the RecordData's JSON is posted with PATCH, and an empty result is returned.
 */
package com.nortetix.fmapi;

import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.jetbrains.annotations.NotNull;

public class SetGlobalFieldRequest extends DataApiRequest<Void> {
	private final RecordData fieldData;

	public SetGlobalFieldRequest(RecordData fieldData) {
		this.fieldData = fieldData;
	}

	@Override
	public ExecuteResult<Void> _execute(@NotNull DataClient dataClient) throws IOException, DataAPIException {
		// The database name fills the %s placeholder of the route.
		final String route = IOUtils.urlEncoded("/fmi/data/v1/databases/%s/globals", dataClient.getDatabaseName().get());
		final HttpURLConnection connection = dataClient.openRequest(route, "PATCH", "application/json");

		IOUtils.postDataToUrlConnection(fieldData.getJson().toString(), connection);

		return new EmptyExecuteResult(connection, this, "Set global field");
	}
}
