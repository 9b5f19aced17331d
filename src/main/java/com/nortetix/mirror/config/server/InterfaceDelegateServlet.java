package com.nortetix.mirror.config.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.core.FeedbackException;
import com.nortetix.data.Credentials;
import com.nortetix.io.IOUtils;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.mirror.MirrorSyncContextListener;
import com.nortetix.mirror.config.NotLoggedInException;
import com.nortetix.mirror.model.JacksonUtils;
import com.nortetix.mirror.model.JsonSecretRedactor;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.ObsoleteVersionException;
import com.nortetix.misc.data.ByteCountingOutputStream;
import com.nortetix.security.LoginFailedException;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.Retry;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.MyThreadFactory;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@WebListener
@WebServlet("/api/v6/*")
public class InterfaceDelegateServlet extends HttpServlet implements HttpSessionListener {
	private static final Logger log = Logger.getLogger(InterfaceDelegateServlet.class.getName());

	final private static JacksonUtils jacksonUtils;

	static {
		jacksonUtils = new JacksonUtils(MirrorConfig.jsonConfigMapper);
		jacksonUtils.registerThrowableModule();
	}

	/**
	 * Set on the worker thread while an action runs and on the request thread while it waits, and
	 * removed in finally blocks so pooled threads carry no stale request.
	 */
	public static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

	public static String describeCurrentRequest() {
		return describeRequest(currentRequest.get());
	}

	public static String describeRequest(@Nullable HttpServletRequest req) {
		if (req == null) {
			return "<No request info>";
		}
		// TODO future: could get the requesting user here, sort of, from the session?

		return req.getMethod() + " " + req.getRequestURI() + " from " + req.getRemoteAddr() + " (request id " + req.getRequestId() + ")";
	}

	final private static Class<?> delegateClass = MirrorConfigServer.class;
	final private Map<String, Method> methods;
	// stores the names of the actions currently running for each delegate
	final private ConcurrentMap<Object, List<String>> activeCalls = new ConcurrentHashMap<>();
	private ExecutorService worker;

	public InterfaceDelegateServlet() {
		// Keys are method names, so overloads cannot be told apart. A duplicate name makes toMap
		// throw IllegalStateException and the servlet fails to construct.
		this.methods = Arrays.stream(delegateClass.getMethods())
				.collect(Collectors.toMap(Method::getName, Function.identity()));
	}

	@Override
	public void init() throws ServletException {
		super.init();
		// Actions run on pool threads so the request thread can stop waiting after a timeout while
		// the action keeps going.
		worker = Executors.newCachedThreadPool(new MyThreadFactory("InterfaceDelegateServlet worker pool"));
	}

	@Override
	public void destroy() {
		// shutdownNow interrupts actions still running, including ones parked for
		// continueLongOperation.
		worker.shutdownNow();
		super.destroy();
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		// Runs on expiry and on invalidate, including /logout. A close failure is only logged so
		// session teardown still completes.
		Optional.ofNullable(se.getSession().getAttribute("delegate")).ifPresent(delegate -> {
			try {
				((MirrorConfigServer) delegate).close();
			} catch (RemoteException e) {
				log.log(Level.WARNING, "Exception occurred while closing connection to MirrorConfigServer: " + e.getMessage(), e);
			}
		});
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET is handled exactly like POST.
		doPost(req, resp);
	}

	/**
	 * State of one invoked action. It is kept in the session only when the first wait times out,
	 * so a later continueLongOperation call can collect the result. startedWorkingDate is fixed at
	 * creation and used for total-duration logging.
	 */
	static class OperationInfo {
		final Date startedWorkingDate = new Date();
		Future<Object> methodFuture;
		Method method;
		Parameter[] params;
		Object[] paramValues;

		// We need to keep track of these to know if the client sent an invalid key name (i.e. a typo)
		Set<String> jsonParamNames;

		public OperationInfo(Future<Object> methodFuture, Method method, Parameter[] params, Object[] paramValues, Set<String> jsonParamNames) {
			this.methodFuture = methodFuture;
			this.method = method;
			this.params = params;
			this.paramValues = paramValues;
			this.jsonParamNames = jsonParamNames;
		}
	}


	private void handleLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		// Logs in with the supplied credentials and binds the resulting delegate to the session
		try {
			// Reads the raw query string rather than getParameter, which would also include form
			// fields from the body. Credentials are refused only when they appear in the URL.
			Set<String> queryParameterNames = queryParameterNames(req);
			if (queryParameterNames.contains("username") || queryParameterNames.contains("password")) {
				// Credentials in the query string are refused
				log.log(Level.WARNING, "Refused login with credentials in the query string from " + ServletUtil.getRequestIpAddress(req));
				resp.setStatus(400);
				resp.setContentType("text/plain;charset=UTF-8");
				PrintWriter writer = resp.getWriter();
				writer.write("Credentials are not accepted in the URL. Send the username and password in an Authorization: Basic header or in the POST body, not in the query string.");
				writer.flush();
				return;
			}

			Credentials credentials = ServletUtil.credentialsForRequest(req, null, null);
			String clientVersion = req.getParameter("version");
			HttpSession session = ServletUtil.getOrCreateSession(req, "InterfaceDelegateServlet login");
			// A versionless login still answers 204, but the recorded error makes loggedInDelegate
			// empty and makes every later action fail with this message.
			if (StringUtils.isEmpty(clientVersion)) {
				// Clients that send no version are too old; record an error in the session instead of logging in
				session.setAttribute("error", "This client is too old. Download a new one from the MirrorSync launch page.");
			} else {
				log.info("Login from ConfigClient version " + clientVersion);
				// An ObsoleteVersionException becomes a 400 with version and download headers.
				// LoginFailedException and FeedbackException become a 401 with a Basic challenge.
				MirrorConfigServer configServer = MirrorSyncContextListener.loginHandler.login(credentials.username(), credentials.password(), clientVersion);
				// If this session already had a delegate, it gets closed before being replaced
				req.changeSessionId(); // Guards against session fixation
				Optional.ofNullable(session.getAttribute("delegate")).ifPresent(previous -> {
					try {
						((MirrorConfigServer) previous).close();
					} catch (RemoteException e1) {
						log.log(Level.WARNING, "Exception occurred while closing the previous MirrorConfigServer for a session that logged in again: " + e1.getMessage(), e1);
					}
				});
				// Clears the error left by an earlier versionless attempt on this session.
				session.removeAttribute("error");
				session.setAttribute("delegate", configServer);
			}
			// Successfully did stuff if we got here
			resp.setStatus(204); // no content
		} catch (ObsoleteVersionException e) {
			log.log(Level.WARNING, "Login failed from " + ServletUtil.getRequestIpAddress(req));
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.setHeader("X-ExceptionType", e.getClass().getName());
			resp.setHeader("X-RequiredVersion", e.getRequiredVersion());
			resp.setHeader("X-MacDownloadURL", e.getMacDownloadUrl().toExternalForm());
			resp.setHeader("X-WinDownloadURL", e.getWinDownloadUrl().toExternalForm());
			PrintWriter writer = resp.getWriter();
			writer.write(e.getMessage());
			writer.flush();
		} catch (LoginFailedException | FeedbackException e) {
			log.log(Level.WARNING, "Login failed from " + ServletUtil.getRequestIpAddress(req));
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.setHeader("WWW-Authenticate", "Basic realm=\"" + getServletContext().getServletContextName() + "\", charset=\"UTF-8\"");
			PrintWriter writer = resp.getWriter();
			writer.write(e.getMessage());
			writer.flush();
		}
	}

	/**
	 * Names are URL-decoded, so "pass%77ord=x" is caught as "password". A name that cannot be
	 * decoded is kept raw. Empty names such as in "a&&b" are skipped, giving {"a","b"}.
	 */
	static Set<String> queryParameterNames(HttpServletRequest req) {
		Set<String> result = new HashSet<>();
		String query = req.getQueryString();
		if (StringUtils.isEmpty(query)) {
			return Collections.emptySet();
		}
		for (String pair : query.split("&")) {
			int idx = pair.indexOf("=");
			String name = idx == -1 ? pair : pair.substring(0, idx);
			if (!name.isEmpty()) {
				try {
					result.add(URLDecoder.decode(name, StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					result.add(name);
				}
			}
		}
		return result;
	}

	/**
	 * @return The delegate bound to the given request's session, if one exists. If the session does not exist, or a previous login
	 * attempt failed for the session, or the session has otherwise been invalidated, this will return an empty Optional
	 */
	public static Optional<MirrorConfigServer> loggedInDelegate(HttpServletRequest req) {
		// A session with no "delegate" attribute also yields empty, because map turns the null
		// into an empty Optional.
		return ServletUtil.getExistingSession(req)
				.filter(sess -> sess.getAttribute("error") == null)
				.map(sess -> ((MirrorConfigServer) sess.getAttribute("delegate")));
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try (DebugTimer dt = new DebugTimer("Processing InterfaceDelegateServlet request for " + req.getPathInfo(), false)) {
			if ("/login".equals(req.getPathInfo())) {
				handleLogin(req, resp);
				return;
			}

			// For other actions, we actually need a proxy delegate and should check if the user is logged in
			// But always allow the option of logging out. This has the effect of silently ignoring logout requests from the client if it thinks it is still logged in when it isn't.
			if ("/logout".equals(req.getPathInfo())) {
				// Unbind the delegate
				Optional.ofNullable(req.getSession(false)).ifPresent(HttpSession::invalidate);

				// Success
				resp.setStatus(204); // no content
				return;
			}

			// Rejects both a missing path and a bare "/"; at least one character must follow the
			// slash.
			if (StringUtils.isEmpty(req.getPathInfo()) || req.getPathInfo().length() < 2) {
				throw new ServletException("You must specify an action name");
			}

			// A session with a recorded login error can't run any actions
			if (ServletUtil.getExistingSession(req).map(sess -> sess.getAttribute("error") != null).orElse(false)) {
				// ServletExceptions skip the JSON error body below and reach the container
				// unchanged.
				throw new ServletException(String.valueOf(ServletUtil.getExistingSession(req).get().getAttribute("error")));
			}

			// Grab the delegate for this session, or throw an exception
			Object delegate = loggedInDelegate(req).orElse(null);
			if (delegate == null) {
				log.info("Received request from non-logged in client. Context path: " + req.getContextPath() + "; servlet path: " + req.getServletPath() + "; path info: " + req.getPathInfo() + "; servlet context name: " + req.getServletContext().getServletContextName()
						+ "; session cookie: " + ServletUtil.cookie(req, "JSESSIONID").map(cookie -> "present").orElse("<No session cookie>"));
				throw new NotLoggedInException("You must call the /login method before attempting to run any other actions");
			}

			// Drops the leading "/", so "/getSchedules" becomes "getSchedules".
			String actionName = req.getPathInfo().substring(1);
			// These actions are called pretty much constantly, so they aren't logged
			boolean skipLogging = "getSchedules".equals(actionName) || "getServerStatus".equals(actionName);

			// Set 'op': either an operation stored earlier in the session, or a newly started one.
			// An operation is only stored in the session after it takes longer than 20 seconds to complete.
			final @NotNull OperationInfo op;
			final String invocationId = req.getHeader("x-invocation-id");
			// Without the header this key is "operationInfonull", but nothing is stored then
			// because the wait has no timeout.
			final String operationInfoLookupKey = "operationInfo" + invocationId;
			if ("com.nortetix.continueLongOperation".equalsIgnoreCase(actionName)) {
				log.config("Received com.nortetix.continueLongOperation request for sessionId " + req.getSession().getId());
				// A missing entry throws before the inner try, so the client gets the generic 500
				// JSON error.
				op = Optional.ofNullable((OperationInfo) req.getSession().getAttribute(operationInfoLookupKey)).orElseThrow(
						() -> new IllegalArgumentException("Action name was " + actionName + ", but there is no session attribute '" + operationInfoLookupKey + "' for sessionId " + req.getSession().getId()));
			} else {
				// Grab the correct method on the delegate and prepare for reflection
				Method method = methods.get(actionName);
				if (method == null) {
					throw new ServletException("There is no API action named '" + actionName + "'");
				}
				Parameter[] params = method.getParameters();
				Object[] paramValues = new Object[params.length];

				// Deserialize the JSON input into the delegate's arguments
				Set<String> jsonParamNames;
				if (params.length == 0) {
					// Only a positive declared length is rejected.
					if (req.getContentLength() > 0) {
						throw new ServletException("POST data was received for an action that takes no parameters: " + actionName);
					}
					if (!skipLogging) {
						log.config("Action: '" + actionName + "'; JSON Input is blank, no params required");
					}
					jsonParamNames = Collections.emptySet();
				} else {
					// method.invoke() below will effectively time the rest of the activity
					dt.markTime("Reading parameters from JSON data");
					// The comparison is exact, so a value with parameters, such as
					// "application/json; charset=UTF-8", is rejected.
					if (!"application/json".equals(req.getContentType())) {
						// TODO future: support reading multipart/form-data
						throw new ServletException("Only JSON data is supported for action '" + actionName + "'; be sure to set the content-type to application/json (received content-type " + req.getContentType() + ")");
					}
					InputStream input = req.getInputStream();
					try {
						// Read the bytes into memory once so they can be both logged and deserialized
						byte[] bytes = IOUtils.inputStreamAsBytes(input);
						if (!skipLogging) {
							// Logged bodies are capped at 8192 characters unless FINE is enabled,
							// and always go through JsonSecretRedactor.
							int maxChars = log.isLoggable(Level.FINE) ? Integer.MAX_VALUE : 8192; // log request bodies up to 8K by default
							log.config("Action: '" + actionName + "' from " + req.getRemoteAddr() + "; JSON Input (" + bytes.length + " bytes): " + JsonSecretRedactor.forLog(bytes, maxChars));
						}
						// Fills paramValues by parameter name and returns the JSON keys that
						// matched no parameter. Those keys are used in the error messages below.
						jsonParamNames = jacksonUtils.readMultipleValues(params, paramValues, new ByteArrayInputStream(bytes));
					} catch (JsonProcessingException e) {
						throw new ServletException("Invalid JSON data; empty or could not be parsed: " + e.getMessage(), e);
					}
				}

				// Finally, execute the method
				dt.markTime("Invoking method " + method.getName());
				Future<Object> methodFuture = worker.submit(() -> {
					log.finer("Starting action '%s' on thread %s".formatted(actionName, Thread.currentThread().getName()));
					// Records which actions are running on this delegate so overlapping calls can
					// be logged.
					List<String> activeCallsForDelegate = activeCalls.computeIfAbsent(delegate, k -> new ArrayList<>());
					if (!activeCallsForDelegate.isEmpty()) {
						log.fine("When calling the '%s' action on delegate %s, there are already %d other running actions: %s"
								.formatted(actionName, delegate, activeCallsForDelegate.size(), activeCallsForDelegate.toString()));
						log.finest("Ignore this, it's just a place to set a breakpoint");
					}
					activeCallsForDelegate.add(actionName);
					// Lets code inside the action reach the request through
					// describeCurrentRequest.
					currentRequest.set(req);
					try {
						return method.invoke(delegate, paramValues);
					} finally {
						currentRequest.remove();
						log.finer("Completed action '%s' on thread %s".formatted(actionName, Thread.currentThread().getName()));
						activeCallsForDelegate.remove(actionName);
						// Drops the delegate's entry once none of its actions are running
						activeCalls.computeIfPresent(delegate, (k, calls) -> calls.isEmpty() ? null : calls);
					}
				});
				op = new OperationInfo(methodFuture, method, params, paramValues, jsonParamNames);
			}

			// Wait for the result; an operation that takes too long is stored in the session for a later com.nortetix.continueLongOperation call.
			// Without an invocation id, the wait has no timeout.
			currentRequest.set(req);
			// A client that sends no invocation id has no way to resume, so it waits however long
			// the action takes.
			int secondsToWait = invocationId == null ? Integer.MAX_VALUE : 20; // when a timeout of Integer.MAX_VALUE is supplied, it is treated as no timeout
			try {
				String takingTooLongMessage;
				try {
					// Failures other than a timeout are ignored here and resurface from the second
					// get below, which returns at once on a finished future.
					op.methodFuture.get(secondsToWait, TimeUnit.SECONDS);
					takingTooLongMessage = null;
					if ("com.nortetix.continueLongOperation".equalsIgnoreCase(actionName)) {
						long duration = System.currentTimeMillis() - op.startedWorkingDate.getTime();
						log.log(Level.CONFIG, "Task '" + op.method.getName() + "' completed after " + secondsToWait + " seconds; SessionId " + req.getSession().getId() + ". Activity start date: " + op.startedWorkingDate + " / total duration: " + duration + " ms");
					}
				} catch (TimeoutException e) {
					long duration = System.currentTimeMillis() - op.startedWorkingDate.getTime();
					takingTooLongMessage = "Task '" + op.method.getName() + "' timed out after " + secondsToWait + " seconds; will return a 102 HTTP status code and continue working. SessionId " + req.getSession().getId()
							+ ". Activity start date: " + op.startedWorkingDate + " / total duration: " + duration + " ms";
					log.log(Level.CONFIG, takingTooLongMessage);
					// Saves the operation so a continueLongOperation call with the same invocation
					// id can pick it up.
					req.getSession().setAttribute(operationInfoLookupKey, op);
				} catch (Exception e) {
					takingTooLongMessage = null;
				}
				// Tell the client that the operation is still running
				if (takingTooLongMessage != null) {
					// The response is 200 in either case; the client must check the x-processing
					// header to tell an unfinished operation from a result.
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setHeader("x-processing", "true");
					PrintWriter writer = resp.getWriter();
					writer.write(takingTooLongMessage);
					writer.flush();
					return;
				}

				final Object result;
				try {
					result = op.methodFuture.get();
				} catch (ExecutionException e) {
					// Unwraps the action's failure so IllegalAccessException and
					// InvocationTargetException reach the catch blocks below.
					throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true,
							IllegalAccessException.class, InvocationTargetException.class);
				}

				// The operation is done; remove it from the session if it was stored there
				ServletUtil.getExistingSession(req).ifPresent(session -> {
					// Once the result is delivered, the stored operation is dropped, so a repeated
					// continue with the same id fails.
					Optional.ofNullable((OperationInfo) session.getAttribute(operationInfoLookupKey)).ifPresent(oldOp -> {
						log.info("Removed long-running " + operationInfoLookupKey + " action " + oldOp.method + " from session ID " + session.getId());
						session.removeAttribute(operationInfoLookupKey);
					});
				});

				// Successfully did stuff if we got here
				resp.setStatus(HttpServletResponse.SC_OK);

				// Response is JSON (set values) or a file stream (set headers/length if supplied)
				if (result instanceof InputStreamInfo streamInfo) {
					// Stream the InputStream out to the Servlet client
					// Ensure the stream gets closed
					try (InputStreamInfo info = streamInfo) {
						log.config("Action: '" + actionName + "'; Raw output with name '" + streamInfo.getName() + "', length  " + streamInfo.getLength() + ", and content type " + streamInfo.getContentType());
						resp.setContentType(streamInfo.getContentType());
						if (!StringUtils.isEmpty(streamInfo.getName(), true)) {
							resp.setHeader("Content-Disposition", "attachment; filename=\"" + streamInfo.getName() + "\"");
						}
						// Only set the length when it is known
						if (streamInfo.getLength() != -1) {
							ServletUtil.setContentLength(resp, streamInfo.getLength());
						}

						dt.markTime("Streaming " + streamInfo.getLength() + " bytes to client");
						try (InputStream in = streamInfo.getStream()) {
							ServletOutputStream outputStream = resp.getOutputStream();
							int CHUNK_SIZE = 64 * 1024;
							IOUtils.writeInputToOutput(in, outputStream, CHUNK_SIZE);
							outputStream.flush();
							dt.markTime("Finished sending");
						}
					}
				} else {
					// Serialize to JSON and send the result, whether it's an object or void.
					dt.markTime("Serializing method result to JSON");

					resp.setContentType("application/json");
					// Keeps the output in memory up to 1,000,000 bytes and always counts the
					// total, so Content-Length can be sent before the body.
					ByteCountingOutputStream byteCounter;
					try {
						Retry retry = new Retry();
						// The result may be changed by another action on the same delegate while
						// it is serialized, so a ConcurrentModificationException is retried, up to
						// 3 attempts.
						// Each attempt writes to a new stream, so a failed attempt leaves no bytes behind.
						byteCounter = retry.doTask(3, 100, ConcurrentModificationException.class, (whichAttempt, maxAttempts) -> {
							ByteCountingOutputStream attemptOutput = new ByteCountingOutputStream(1_000_000);
							jacksonUtils.writeSingleValue(result, op.method.getGenericReturnType(), attemptOutput);
							return attemptOutput;
						});
					} catch (Exception e) {
						log.log(Level.SEVERE, "Couldn't use Jackson to serialize object to JSON: " + resp + " / as type: " + op.method.getGenericReturnType());
						throw e;
					}
					long responseLength = byteCounter.getSize();

					// Set from the first serialization, so the second pass below must produce the
					// same bytes.
					resp.setContentLengthLong(responseLength);
					ServletOutputStream outputStream = resp.getOutputStream();
					Optional<byte[]> byteArray = byteCounter.toByteArray();
					if (byteArray.isPresent()) {
						outputStream.write(byteArray.get());
					} else {
						// it was too big to copy to an array; we'll have to serialize it again
						jacksonUtils.writeSingleValue(result, op.method.getGenericReturnType(), outputStream);
					}
					outputStream.flush();
				}
			} catch (IllegalArgumentException e) {
				// Verify that the client called a method with the right params. We want to help them by verifying the length and type of each one.
				for (int n = 0; n < op.params.length; n++) {
					Parameter param = op.params[n];
					Object value = op.paramValues[n];
					if (param.getType().isPrimitive() && value == null) {
						String message = "Expected a value of type " + param.getType() + " for param '" + param.getName() + "', but received no value. Check the names of your JSON keys and make sure there is one named '" + param.getName() + "'.";
						if (!op.jsonParamNames.isEmpty()) {
							message += " These input keys did not match any expected parameters: " + op.jsonParamNames;
						}
						throw new ServletException(message);
					}
					if (value != null && !param.getType().isAssignableFrom(value.getClass())) {
						throw new ServletException("Expected a value of type " + param.getType() + " for param '" + param.getName() + "', but received a " + value.getClass().getName());
					}
				}
				// It's a different problem; just rethrow the exception
				throw e;
			} catch (IllegalAccessException e) {
				throw new ServletException("The Java Runtime Environment is not configured to support reflection; you cannot use this proxy servlet with a Security Manager");
			} catch (InvocationTargetException e) {
				if (!op.jsonParamNames.isEmpty()) {
					String msg = "Exception occurred during action " + req.getPathInfo();
					msg += ". The supplied parameter keys " + op.jsonParamNames + " did not match any of the expected parameter names: [" + Arrays.stream(op.params).map(Parameter::getName).collect(Collectors.joining(", ")) + "]. Error message: ";
					log.log(Level.SEVERE, msg);
				}
				// Rethrow the exception thrown by the action itself
				throw e.getCause();
			} finally {
				currentRequest.remove();
			}
		} catch (ServletException e) {
			throw e;
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Error responding to client request: " + req.getPathInfo(), t);
			resp.setStatus(500);
			resp.setContentType("application/json");
			// The client gets only the exception type, message and Host header; a null message
			// serializes as JSON null.
			Map<String, String> exceptionMap = new HashMap<>();
			// Only the exception type and message are sent to the client
			exceptionMap.put("type", t.getClass().getName());
			exceptionMap.put("message", t.getMessage());
			exceptionMap.put("host", req.getHeader("host"));
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				jacksonUtils.objectMapper.writeValue(baos, exceptionMap);
				resp.setContentLength(baos.size());
				ServletOutputStream outputStream = resp.getOutputStream();
				outputStream.write(baos.toByteArray());
				outputStream.flush();
			}
		}
	}
}
