/*
 * Logs a client into the Data API or the Admin API and returns the session token. _execute builds
 * a POST with fixed timeouts and either basic credentials or an Fmid token. parse pulls the token
 * out of the JSON reply. The execute overrides add logging and rewrite timeout errors. parseToJson
 * turns some failures into clearer exceptions, and for Data API logins it probes the server to
 * spot error 20602.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class LoginRequest extends ApiRequest<String, APIClient>  {
	private static final Logger log = Logger.getLogger(LoginRequest.class.getName());
	/**
	 * Path resolved against the client's server URL when the request runs.
	 */
	private final String route;

	LoginRequest(String route) {
		this.route = route;
	}

	@Override
	public ExecuteResult<String> execute(@NotNull APIClient client) throws IOException {
		ExecuteResult<String> result = super.execute(client);
		// Runs only after super.execute returns without throwing.
		log.config("Logged into " + client.getServer());
		return result;
	}

	@Override
	public ExecuteResult<String> execute(@NotNull APIClient client, boolean relogin) throws IOException {
		// The start time is taken so the rewritten timeout message can state how long the wait
		// lasted.
		long start = System.currentTimeMillis();
		try {
			return super.execute(client, relogin);
		} catch (SocketTimeoutException e) {
			long duration = System.currentTimeMillis() - start;
			// The elapsed milliseconds are rounded to whole seconds, so a 120000 ms read timeout
			// reports 120. The new exception does not carry the original as its cause.
			throw new SocketTimeoutException("The Data API at " + client.getServer() + " did not respond to a login request after " + Math.round(duration / 1000.0f) + " seconds. Try turning it off and on, and if that doesn't solve the problem, reboot that computer.");
		}
	}

	@Override
	protected ExecuteResult<String> _execute(APIClient client) throws IOException {
		// A route that begins with / replaces the whole path of the server URL.
		URL url = new URL(client.getServer(), route);
		HttpURLConnection conn = DataAPIUtils.startRequest(url, "POST", "application/json");
		// Holds this request's monitor while the connection is set up and the body is written.
		synchronized(this) {
			if (!client.isSslChecking()) {
				HttpClientUtils.trustInvalidCertificates(conn, true, true);
			}
			conn.setRequestMethod("POST");

			// Connect timeout is 20 s and read timeout is 120 s, both in milliseconds.
			int connectTimeout = 20000;
			int readTimeout = 120000;

			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);

			if (url.getPort() == 3000) {
				// Connections on port 3000 are sent with a localhost forwarding header
				conn.addRequestProperty("x-forwarded-for", "127.0.0.1");
			}
			// Username and password go through IOUtils only when the client has no FileMaker ID
			// token.
			if (client.getFmidToken() == null) {
				IOUtils.setRequestAuthentication(conn, client.getUsername(), client.getPassword());
			} else {
				// FileMaker ID token authentication
				conn.setRequestProperty("Authorization", "Fmid " + client.getFmidToken());
			}
			// The login POST carries an empty JSON object as its body.
			String body = "{}";
			DataAPIUtils.write(body, conn);
			// Chooses the API name for the result's description from the client type.
			final String apiName = client instanceof AdminClient ? "Admin API" : "Data API";
			return new ExecuteResult<String>(conn, this, "Login to " + apiName + " as user '" + client.getUsername() + "'") {
				@Override
				public String parse() throws IOException {
					JsonNode tokenNode = LoginRequest.this.getParsedJsonResult();
					// Reads the top-level token field of the parsed reply.
					String result = tokenNode.at("/token").asText();
					if (result == null) {
						throw new DataAPIException("JSON result from server did not contain token. Returned result: " + tokenNode.toPrettyString(), conn.getResponseCode(), -1, url, false) ;
					}
					LoginRequest.log.config("API client logged in to " + (client instanceof DataClient ? "Data API" : "Admin API") + " with username '" + client.getUsername() + "'");
					return result;
				}
			};
		}
	}

	@NotNull
	@Override
	JsonNode parseToJson(ExecuteResult<String> executeResult, APIClient apiClient, Integer httpResponseCode) throws IOException {
		JsonNode node;
		try {
			node = super.parseToJson(executeResult, apiClient, httpResponseCode);
		} catch (DatabaseMissingException e) {
			// The placeholder is kept when the client is not a DataClient or has no database name.
			String database = "<No database>";
			if (apiClient instanceof DataClient) {
				database = ((DataClient)apiClient).getDatabaseName().orElse("<No database>");
			}
			String msg = "The database '" + database + "' is not hosted on " + apiClient.getServer();
			// Rebuilt so the message names the database and server; the HTTP code, FileMaker code
			// and URL are copied from the original.
			DatabaseMissingException exception = new DatabaseMissingException(msg, e.getHttpErrorCode(), e.getFilemakerErrorCode(), e.getUrl(), e);
			exception.initCause(e);
			throw exception;
		} catch (InvalidCredentialsException | APIDownException | APIDisabledException e) {
			throw e;
		} catch (DataAPIException e) {
			// For Data API logins, list the database names to detect a 20602 error before rethrowing
			if (apiClient instanceof DataClient) {
				String message = "Login to database '" + ((DataClient)apiClient).getDatabaseName().orElse("<No database>") + "' on server '" + apiClient.getServer() + "' failed: " + e.getLocalizedMessage();
				try {
					// The result is discarded, because the call is only made to see whether it
					// fails.
					new GetDatabaseNamesRequest().execute((DataClient) apiClient);
				} catch (DataAPIException getNamesException) {
					// Any other failure code, or a successful call, leaves the warning below and
					// the rethrow of the original login error.
					if (getNamesException.getFilemakerErrorCode() == 20602) {
						message = "Data API is responding with a 20602 error, which means that it is not communicating correctly with FileMaker Server. This can usually be fixed by stopping and starting the Data API, or if that doesn't work, by rebooting the computer.";
						boolean retry = true;
						// The flag is true here, and the original login error becomes the cause.
						throw new DataAPIException(message, httpResponseCode, getNamesException.getFilemakerErrorCode(), getNamesException.getUrl(), retry, e);
					}
				}
				log.warning(message);
			}
			// The original exception is rethrown for Admin API clients too, just without the probe
			// or the warning.
			throw e;
		}
		return node;
	}
}
