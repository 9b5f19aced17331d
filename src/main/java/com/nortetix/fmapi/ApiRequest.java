package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.HttpIOException;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ApiRequest<T, C extends APIClient>
{
	private static final Logger log = Logger.getLogger(ApiRequest.class.getName());

	/**
	 * One mapper is shared by every request; the static block below configures it once when the
	 * class loads.
	 */
	protected static final ObjectMapper objectMapper = new ObjectMapper();
	public final Object executionLock = new Object();

	/**
	 * Set by execute from either the success body or a parseable error body; parse() reads it
	 * afterwards.
	 */
	@Nullable
	private JsonNode parsedJsonResult;

	protected @NotNull AuthType getAuthType()
	{
		return AuthType.filemaker;
	}

	protected int getReadTimeout()
	{
		// 24 minutes
		return 24*60*1000;
	}

	protected int getConnectTimeout()
	{
		// 30*1000 = 30,000 ms.
		return 30*1000;
	}

	/**
	 * Applies the connect and read timeouts to a {@link HttpURLConnection} used for communicating with this API server.
	 */
	protected void prepareConnection(HttpURLConnection connection)
	{
		// The timeout used when opening a connection
		connection.setConnectTimeout(getConnectTimeout());

		// The timeout used when waiting for a read on the socket.
		connection.setReadTimeout(getReadTimeout());
	}

	final ExecuteResult<T> defaultSend(final APIClient apiClient, final String method, final String route, final String description, final Function<JsonNode, T> resultFunction) throws IOException
	{
		return defaultSend(apiClient, method, route, null, description, resultFunction);
	}

	final ExecuteResult<T> defaultSend(final APIClient apiClient, final String method, final String route, final byte @Nullable [] payload, final String description, final Function<JsonNode, T> resultFunction) throws IOException
	{
		final HttpURLConnection connection = apiClient.openRequest(route, method, "application/json", getAuthType());
		// Timeouts must be set before the payload write below opens the connection.
		prepareConnection(connection);

		if (payload != null)
		{
			// setDoOutput is needed only when a body is sent, and must be called before writing.
			connection.setDoOutput(true);
			DataAPIUtils.write(payload, connection);
		}

		return new ExecuteResult<>(connection, this, description) {
			@Override
			public T parse()
			{
				// This reads the field at call time, so it reflects the last execute on this
				// request.
				return resultFunction.apply(ApiRequest.this.getParsedJsonResult());
			}

			@Override
			public void requestDidFail(DataAPIException exception)
			{
				// The payload is logged only for failed requests that had one.
				if (payload != null)
				{
					log.log(Level.WARNING, "Request failed for payload: " + new String(payload, StandardCharsets.UTF_8), exception);
				}
			}
		};

	}

	public ExecuteResult<T> execute(@NotNull C apiClient) throws IOException
	{
		return execute(apiClient, false);
	}

	/**
	 * relogin is true only on the retry made after a 1703.
	 */
	public ExecuteResult<T> execute(@NotNull C apiClient, boolean relogin) throws IOException
	{

		try
		{
			ExecuteResult<T> executeResult = _execute(apiClient);
			HttpURLConnection connection = executeResult.getConnection();
			URL url = connection.getURL();
			try
			{
				String description = executeResult.getDescription();
				if (!StringUtils.isEmpty(apiClient.getClientDescription()))
					description += " for client '" + apiClient.getClientDescription() + "'";
				log.config("API client STARTED (" + description + "): " + connection.getRequestMethod() + " " + url);

				try
				{
					// HttpURLConnection.getInputStream throws IOException for HTTP error statuses,
					// so error responses reach the IOException handler rather than parseToJson.
					executeResult.setStream(connection.getInputStream());
					parsedJsonResult = parseToJson(executeResult, apiClient, connection.getResponseCode());
				}
				catch (ConnectException e)
				{
					var newException = new ConnectException("Could not connect to FileMaker Server running at " + url + ". Test that URL in your browser. You can try typing 'fmsadmin start httpserver' on the command line to start the Data API.");
					newException.initCause(e);
					throw newException;
				}
				catch (SSLHandshakeException e)
				{
					/* There are a few possible reasons for SSL failing.
					 * Parse the exception message and try to give specific help, because it's very unclear what is happening.
					 */
					String rethrowMessage = null;
					if (e.getMessage().contains("No subject alternative DNS name"))
						rethrowMessage = "The requested hostname '" + url.getHost() + "' does not match the name(s) included with the SSL certificate for this server: " + HttpClientUtils.getCertificateHostnames(url);
					else if (e.getMessage().contains("PKIX path validation failed"))
						rethrowMessage = "The certificate for the requested hostname '" + url.getHost() + "' is not valid; it is either expired or revoked. Check the certificate in your browser for more details.";
					else if (e.getMessage().contains("PKIX path building failed"))
						rethrowMessage = "The certificate for the requested hostname '" + url.getHost() + "' is not valid; it may be a self-signed certificate, or the issuer is not in the list of trusted issuers. Check the certificate in your browser for more details.";

					// Handshake failures whose message matches none of the known phrases are
					// rethrown unchanged.
					if (rethrowMessage == null)
						throw e;

					SSLHandshakeException exception = new SSLHandshakeException(rethrowMessage);
					exception.initCause(e);
					throw exception;
				}
				// DataAPIException is an IOException; rethrow it unchanged so that the handler below does not process it.
				catch (DataAPIException e)
				{
					throw e;
				}
				catch (IOException ioe)
				{
					final HttpIOException processedException;
					try
					{
						// The throw/catch pair captures the exception built by
						// rethrowHttpException as an HttpIOException. Any other exception type it
						// throws leaves execute without the handling below.
						throw IOUtils.rethrowHttpException(ioe, connection);
					}
					catch (HttpIOException e)
					{
						processedException = e;
					}

					int httpResponseCode = processedException.getResponseCode();
					JsonNode rawNode = null;
					try
					{
						@Nullable String rawErrorResult = processedException.getErrorString();
						if (rawErrorResult != null)
						{
							try
							{
								rawNode = objectMapper.readTree(rawErrorResult);
							}
							catch (JsonParseException e)
							{
								log.log(Level.FINE, "FileMaker Server returned a result, but it was not parseable JSON. URL: " + url + ". Raw result: " + rawErrorResult, e);
							}
						}
					}
					catch (Exception e)
					{
						log.log(Level.WARNING, "Failed to read body from error response from " + url, e);
					}

					// -1 marks "no FileMaker code", the value checkCode expects when the body had
					// no usable JSON.
					int filemakerErrorCode = -1;
					String filemakerErrorMessage = null;
					if (rawNode != null)
					{
						// JSON pointers return a missing node for absent paths, so asInt(-1) and
						// asText(null) yield the defaults instead of throwing.
						filemakerErrorCode = rawNode.at("/messages/0/code").asInt(-1);
						filemakerErrorMessage = rawNode.at("/messages/0/message").asText(null);

						if (StringUtils.isEmpty(filemakerErrorMessage))
						{
							filemakerErrorMessage = rawNode.at("/messages/0/text").asText(null);
						}

						// The validateResponse invokes checkCode, which will produce an appropriate exception for our error
						parsedJsonResult = validateResponse(rawNode, connection, processedException, apiClient);
					}

					// A 401 skips the checkCode call below. It sends a separate ProductInfoRequest
					// on the same client to tell a cloud host from an on-prem one.
					if (httpResponseCode == 401)
					{
						// Check whether our server is cloud or on-prem
						var productInfo = new ProductInfoRequest().execute(apiClient).parse();
						if (productInfo.requiresFMID())
						{
							throw new IOException("This server looks like it's on FileMaker Cloud, which is not supoprted by NortetixFmDataAPI at this time.");
						}
					}
					else
					{
						checkCode(connection, filemakerErrorMessage, httpResponseCode, filemakerErrorCode, parsedJsonResult, processedException, apiClient);
					}
				}

				return executeResult;
			}
			catch (DataAPIException e)
			{
				// Code 952 means the client is not logged in. The retry calls execute(apiClient),
				// so relogin starts again as false, and a 1703 on the retried request can still
				// trigger its own single refresh.
				if (e.getFilemakerErrorCode() == 952)
				{
					// A logout is never answered by logging in again. The 952 is logged and then
					// rethrown below.
					if (!(this instanceof LogoutRequest))
					{
						// 952 means we're not logged in, so log in to get a token
						apiClient.login();

						// Retry whatever request we were trying to do
						return execute(apiClient);
					}
					else
					{
						log.warning("A logout request failed due to an error 952. This could potentially lead to client connections accumulating until they time out.");
					}
				}
				else if (e.getFilemakerErrorCode() == 10 || e.getFilemakerErrorCode() == 212)
				{
					// Unless the message says the credentials are wrong, these codes are treated as a FileMaker Cloud host that needs an FMID.
					if (!e.getMessage().contains("Invalid user account or password"))
					{
						log.info("Received a FileMaker error code " + e.getFilemakerErrorCode() + ", indicating that an FMID is needed for logging into FileMaker Cloud. Username '" + apiClient.getUsername() + "'. Exception: " + e);
						throw new IOException("This server looks like it's on FileMaker Cloud, which is not supoprted by NortetixFmDataAPI at this time.");
					}
				}
				else if (e.getFilemakerErrorCode() == 1703)
				{
					// Login token has expired; refresh and retry one time.
					if (!relogin)
					{
						log.warning("FileMaker login token has expired, will automatically re-login and retry this request for server " + apiClient.getServer());
						apiClient.setAuthToken(null);
						return execute(apiClient, true);
					}
				}
				executeResult.requestDidFail(e);
				throw e;
			}
		}
		finally
		{
			// This runs whether the request succeeded or threw, so threads waiting on
			// executionLock always wake. didExecute is written under the same lock they wait on.
			synchronized (executionLock)
			{
				didExecute = true;
				executionLock.notifyAll();
			}
		}
	}

	/**
	 * Returns a result whose connection execute then reads and validates.
	 */
	protected abstract ExecuteResult<T> _execute(C apiClient) throws IOException;

	static
	{
		// Response fields the model classes do not declare are ignored rather than failing
		// deserialization.
		objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		// Set the default inclusion of all properties to "not null."
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// Use the API's own format for reading and writing dates
		SimpleModule module = new SimpleModule();
		module.addDeserializer(Date.class, new AdminApiDateDeserializer());
		module.addSerializer(Date.class, new AdminApiDateSerializer());
		objectMapper.registerModule(module);
	}

	/**
	 * Set only inside the executionLock block in execute.
	 */
	public boolean didExecute = false;

	/**
	 * Takes the body of a {@linkplain ExecuteResult result} and parses it as JSON
	 *
	 * @throws IOException        If there was an issue doing the I/O
	 * @throws DataAPIException   If the FileMaker Server Data API returned an error
	 * @throws JsonParseException If the response was not valid JSON
	 */
	@NotNull
	JsonNode parseToJson(final ExecuteResult<T> executeResult, C apiClient, Integer httpResponseCode) throws IOException
	{
		int contentLength = executeResult.getConnection().getContentLength();
		// getContentLength returns -1 when the header is absent. The buffer then starts at 1024
		// chars; for example, "Content-Length: 5000" presizes it to 5000.
		final StringBuilder sb = new StringBuilder(contentLength == -1 ? 1024 : contentLength);

		URL url = executeResult.getConnection().getURL();
		try (Reader reader = new InputStreamReader(executeResult.getStream(), StandardCharsets.UTF_8))
		{
			IOUtils.readerAsString(reader, sb);
			// Without a header, the logged size is the number of decoded characters, not bytes.
			if (contentLength == -1)
				contentLength = sb.length();
		}
		catch (SocketTimeoutException e)
		{
			String msg = "The FileMaker Server at " + url.getHost() + " is not responding. Check to see if the Data API is enabled in the admin console. If so, then either a firewall is blocking the request, or the server address is incorrect.";

			// Only a read timeout is reported as APIDisabledException. Other timeouts become a
			// plain IOException without the cause attached.
			if (e.getMessage().contains("Read timed out"))
			{
				throw new APIDisabledException(msg, url, -1, -1, e);
			}
			else
			{
				// For example, "connect timed out"
				throw new IOException(msg);
			}
		}
		finally
		{
			String clientDescription = apiClient.getClientDescription();
			log.config("API client FINISHED " + executeResult.getConnection().getRequestMethod()
							   + (StringUtils.isEmpty(clientDescription) ? "" : " for client '" + clientDescription + "'")
							   + " " + url + " (" + contentLength + " bytes returned)");

			if (log.isLoggable(Level.FINE) && !sb.isEmpty())
				log.finest("API client result: " + StringUtils.truncate(sb.toString(), 1_000));
		}

		JsonNode parseResult;
		try
		{
			// Callers receive only the "response" subtree, not the whole document.
			parseResult = validateResponse(objectMapper.readTree(sb.toString()), executeResult.getConnection(), null, apiClient);
		}
		catch (JsonParseException e)
		{
			log.log(Level.FINE, "Parsing error for input:\n" + sb, e);
			throw e;
		}

		return parseResult;
	}

	@NotNull
	protected JsonNode validateResponse(@NotNull JsonNode node, HttpURLConnection urlConnection,
	                                    @Nullable HttpIOException processedException,
	                                    C apiClient) throws IOException
	{
		JsonNode messages = node.get("messages");
		JsonNode firstMessage;
		// Only the first entry of "messages" is examined.
		if (messages != null && (firstMessage = messages.get(0)) != null)
		{
			JsonNode messageNode = firstMessage.get("message");
			if (messageNode == null)
				messageNode = firstMessage.get("text");

			@NotNull String messageString;
			if (messageNode == null)
				messageString = "";
			else
				messageString = messageNode.asText();

			// The Thrift-pool check runs before the code is read, so these messages throw whatever
			// code accompanies them.
			if (messageString.contains("Thrift-pool"))
			{
				if (messageString.contains("Connection timeout"))
					throw new DataAPITimeoutException("The Data API has a 5 minute default request timeout. After this time, the action continues to run on FileMaker Server, but you will not receive a response. To find out how to extend this timeout, search for \"FM Data API Request Timed Out\" in our \"MirrorSync Advanced Topics\" documentation.", messageString, urlConnection.getResponseCode(), 3, urlConnection.getURL());
				else
					throw new DataAPIInternalException(messageString, urlConnection.getURL());
			}

			JsonNode codeJson = firstMessage.get("code");

			if (codeJson == null)
				throw new IllegalArgumentException("JSON data contained a message, but the message did not contain a code: " + node);
			else
			{
				// The code is read as text and parsed, so a non-numeric code throws
				// NumberFormatException.
				int filemakerErrorCode = Integer.parseInt(codeJson.asText());
				checkCode(urlConnection, messageString, urlConnection.getResponseCode(), filemakerErrorCode, node, processedException, apiClient);
			}
		}
		else
		{
			// Without a "messages" array, a top-level "errorMessage" field is reported as a plain
			// IOException.
			JsonNode errorNode = node.get("errorMessage");
			if (errorNode != null)
			{
				throw new IOException(errorNode.textValue());
			}
		}

		// A body with no "response" element is treated as coming from something other than the
		// Data API.
		if (node.has("response"))
		{
			return node.get("response");
		}
		else
		{
			String msg = "The server at " + urlConnection.getURL() + " does not appear to be running the FileMaker Data API. We expected a 'response' element, but received this: " + node;
			throw new DataAPIException(msg, urlConnection.getURL(), false);
		}
	}

	/**
	 * Throws an error based on the combination of HTTP response code and the FileMaker error code.
	 * <p>
	 * If this completes without throwing something, the FileMaker code is 0 or 401.
	 *
	 * @param errorMessage      The message parsed from FileMaker Server for the cause of the given error code. May be null or empty.
	 * @param httpResponseCode  The HTTP code that was returned by the server. 200 is great; anything else is bad.
	 * @param filemakerCode  The code parsed from FileMaker Server. -1 if none (e.g., if we didn't have valid JSON).
	 * @param processedException The processed HTTP exception that caused this check, or null if none
	 */
	protected void checkCode(HttpURLConnection urlConnection, @Nullable String errorMessage, int httpResponseCode,
	                         int filemakerCode,
	                         // Knowing the JSON is required for knowing how to handle "200 but no JSON"
	                         JsonNode jsonNode,
	                         @Nullable HttpIOException processedException, C apiClient) throws DataAPIException
	{
		var url = urlConnection.getURL();
		// The order of these branches matters: 404 with 1700 must be tested before the bare 404,
		// and the 500 and 503 branches each pair a status with a specific code.
		if (filemakerCode == 0 || filemakerCode == 401) // 401 is not treated as an error here
		{
			return;
		}
		else if (httpResponseCode == 404 && filemakerCode == 1700)
		{
			var message = "This version of FileMaker Server does not support the requested action '%s'".formatted(url.toString());
			throw new UnsupportedFileMakerVersionException(message, httpResponseCode, filemakerCode, url, processedException);
		}
		else if (httpResponseCode == 404)
		{
			var message = "Either FileMaker Server isn't currently running at this endpoint, or it's running an old version that doesn't support the admin or data API. Got a 404 while sending a request to " + url.toString();
			throw new UnsupportedFileMakerVersionException(message, httpResponseCode, filemakerCode, url, processedException);
		}
		else if (httpResponseCode == 200 && jsonNode == null)
		{
			var message = "This looks like a very old version of FileMaker Server; it is returning a 200 status code but no JSON data. You must use FileMaker Server 18 or later.";
			throw new UnsupportedFileMakerVersionException(message, httpResponseCode, filemakerCode, url, processedException);
		}
		else if (filemakerCode == 1630)
		{
			var message = "This version of FileMaker Server does not support the requested URL '%s'. You must use FileMaker Server 18 or later.".formatted(url.toString());
			throw new UnsupportedFileMakerVersionException(message, httpResponseCode, filemakerCode, url, processedException);
		}
		else if (filemakerCode == 212 || filemakerCode == 960 || filemakerCode == 1703)
		{
			// These codes are treated as invalid credentials
			throw new InvalidCredentialsException(errorMessage + ", username '" + apiClient.getUsername() + "' with password length: " + apiClient.getPassword().length(), httpResponseCode, filemakerCode, url, processedException);
		}
		else if (filemakerCode == 1711)
		{
			// Could be "FileMaker Server license has expired" or "FileMaker Server license is invalid."
			throw new LicenseExpiredException(Optional.ofNullable(errorMessage)
										   .orElse("Invalid or expired FileMaker Server license"), url, processedException);
		}
		else if (httpResponseCode == 401 && filemakerCode == 9 && apiClient instanceof DataClient dataClient)
		{
			throw new InsufficientPrivilegesException(apiClient.getUsername(), dataClient.getDatabaseName().orElse("<No database name>"), httpResponseCode, filemakerCode, urlConnection.getURL(), processedException);
		}
		else if (httpResponseCode == 401 && filemakerCode == 956 && apiClient instanceof AdminClient)
		{
			throw new AdminApiSessionLimitExceeded(Optional.ofNullable(errorMessage).orElse("Maximum number of Admin API sessions exceeded"), httpResponseCode, filemakerCode, url, processedException);
		}
		else if (filemakerCode == 802 && apiClient instanceof DataClient dataClient)
		{
			throw new DatabaseMissingException(dataClient.getDatabaseName().orElse("<No database name>"), httpResponseCode, filemakerCode, url, processedException);
		}
		else if (httpResponseCode == 500 && (filemakerCode == 3 || filemakerCode == 20602))
		{
			throw new APIDownException(httpResponseCode, filemakerCode, url, processedException);
		}
		else if (httpResponseCode == 500 && filemakerCode == -1)
		{
			// Generic server error; reported as a plain DataAPIException rather than a disabled API.
			throw new DataAPIException("A generic error code -1 was returned by the FileMaker " + (apiClient instanceof AdminClient ? "Admin" : "Data") + " API", httpResponseCode, filemakerCode, url, false, processedException);
		}
		else if (httpResponseCode == 502)
		{
			if (apiClient instanceof DataClient)
				throw new APIDisabledException(apiClient, url, httpResponseCode, filemakerCode, processedException);
			else
				throw new APIDownException(httpResponseCode, filemakerCode, url, processedException);
		}
		else if (httpResponseCode == 503 && filemakerCode == -1)
		{
			throw new APIDisabledException(apiClient, url, httpResponseCode, filemakerCode, processedException);
		}
		else if (httpResponseCode == 503 && filemakerCode == 1701)
		{
			throw new ServerBusyException(url, httpResponseCode, filemakerCode, processedException);
		}
		else
		{
			// Fallback for every unmatched combination; the server's message is used when present.
			if (StringUtils.isEmpty(errorMessage))
				throw new DataAPIException(httpResponseCode, filemakerCode, url, false, processedException);
			else
				throw new DataAPIException(errorMessage, httpResponseCode, filemakerCode, url, false, processedException);
		}
	}

	@Nullable
	public final JsonNode getParsedJsonResult()
	{
		return parsedJsonResult;
	}
}
