/*
 * Static helpers shared by servlets and filters. They read configuration from environment
 * variables, system properties, init parameters and JNDI. They pull credentials, client IP,
 * requested host, cookies and base URL out of requests, honoring proxy headers such as X-Real-IP,
 * X-Forwarded-For, X-Forwarded-Host, x-forwarded-path and Forwarded, and they set status, auth,
 * CORS and length headers on responses. The dump methods build text for logging and feed each
 * other; dumpRequest also ends up in getRequestIpAddress's error message. Shared mutable state is
 * the tomcat8OrLater flag, which getContentLength and setContentLength both read and clear, and
 * the public ACCESS_CONTROL_EXPOSE_HEADERS string, which is read on every CORS call.
 */
package com.nortetix.servlet;

import com.nortetix.data.Credentials;
import com.nortetix.io.IOUtils;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.shared.StringUtils;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.catalina.Server;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A bunch of generic utility methods for servlet applications
 */
public final class ServletUtil {
    /**
     * Shared by every method here, including credentialsForRequest, which logs the decoded
     * username at CONFIG level.
     */
    private static final Logger log = Logger.getLogger(ServletUtil.class.getName());

    /**
     * A doctype line for outputting HTML 4 from a servlet
     */
    public static final String DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">";

    /**
     * Used for setting the Access-Control-Expose-Headers response header
     */
    public static String ACCESS_CONTROL_EXPOSE_HEADERS = "ETag,NortetixError,NortetixWarning,Set-Cookie";

    /**
     * All members are static, so instances are never needed.
     */
    private ServletUtil() {
    }

    /**
     * Get the context path plus servlet path, without a trailing slash
     *
     * <p>Context path and servlet path are mashed together, unless one of them is just the root path.</p>
     */
    public static String contextAndServletNameNoTrailingSlash(final HttpServletRequest request) {
        // The Servlet API returns "" for the root context, so that case reaches the final
        // concatenation and yields just the servlet path.
        String contextPath = request.getContextPath();
        String servletPath = request.getServletPath();
        // A path equal to "/" counts as empty so that joining never doubles the slash. Context
        // "/app" with servlet "/api" gives "/app/api", "/" with "/api" gives "/api", and "/" with
        // "/" gives "".
        if (contextPath.equals("/")) {
            if (servletPath.equals("/")) {
                return "";
            } else {
                return servletPath;
            }
        } else {
            if (servletPath.equals("/")) {
                return contextPath;
            } else {
                return contextPath + servletPath;
            }
        }
    }

    /**
     * Given a path info (that is, the path on the server portion of the URL, but below that of the servlet), return
     * everything up to and including its last slash.
     *
     * <p>Example:</p>
     *
     * <ul>
     *     <li>if path info is /fruit/apples, this will return /fruit/ (note trailing slash)</li>
     *     <li>if path info is /fruit, this will return / (note trailing slash)</li>
     *     <li>if path info is /, this will return /</li>
     * </ul>
     */
    public static String parentPath(final String pathInfo) {
        // The substring stops before the last slash and the slash is appended again. For
        // "/fruit/apples" the last slash is at index 6, giving "/fruit" + "/"; for "/" the index
        // is 0, giving "" + "/".
        return pathInfo.substring(0, pathInfo.lastIndexOf('/')) + "/";
    }

    /**
     * Return values in order of precedence: environment, System.property, ServletContext init parameter
     */
    @Nullable
    public static String configValueForKey(final ServletContext context, final String key) {
        // Passing a null default means a key found nowhere yields null.
        return configValueForKey(context, key, null);
    }

    /**
     * Return values in order of precedence: environment, System.property, ServletContext init parameter, the default
     * value.
     */
    @Nullable
    public static String configValueForKey(final ServletContext context, final String key,
                                           @Nullable final String defaultValue) {
        // Passing false means an empty string at any level is returned as is and stops the search.
        return configValueForKey(context, key, defaultValue, false);
    }

    /**
     * Return values in order of precedence: environment, System.property, ServletContext init parameter, the default
     * value.
     */
    @Nullable
    public static String configValueForKey(@NotNull final ServletContext context, final String key,
                                           @Nullable final String defaultValue, final boolean treatEmptyAsDefault) {
        // With no servlet or filter config, the search covers only the environment, system
        // property, context init parameter and default.
        return configValueForKey(context, null, null, key, defaultValue, treatEmptyAsDefault);
    }

    /**
     * Return values in the following order of precedence:
     * <ol>
     *     <li>environment</li>
     *     <li>System.property</li>
     *     <li>ServletContext init parameters</li>
     *     <li>servlet init parameters</li>
     *     <li>filter init parameters</li>
     *     <li>The default value passed as an argument</li>
     * </ol>
     *
     * @param treatEmptyAsDefault If this is true, a null or empty string will be checked at each level, and if it does
     *                            not contain a value, the search will continue. The default value, if used, will be
     *                            returned even if it is {@literal null}.
     */
    @Nullable
    public static String configValueForKey(@NotNull final ServletContext context,
                                           @Nullable ServletConfig servletConfig,
                                           @Nullable FilterConfig filterConfig, final String key,
                                           @Nullable final String defaultValue, final boolean treatEmptyAsDefault) {
        // Each nested level is consulted only when the level above gave null, or an empty string
        // if treatEmptyAsDefault is set. For example, with env FOO="" and property FOO="x", false
        // returns "" and true returns "x".
        String result = System.getenv(key);
        if ((result == null) || (treatEmptyAsDefault && result.isEmpty())) {
            result = System.getProperty(key);
            if ((result == null) || (treatEmptyAsDefault && result.isEmpty())) {
                result = context.getInitParameter(key);
                if ((result == null) || (treatEmptyAsDefault && result.isEmpty())) {
                    // When servletConfig is null, result keeps the context level's null or empty
                    // value, so the next check still falls through to the filter config.
                    if (servletConfig != null) {
                        result = servletConfig.getInitParameter(key);
                    }
                    if ((result == null) || (treatEmptyAsDefault && result.isEmpty())) {
                        if (filterConfig != null) {
                            result = filterConfig.getInitParameter(key);
                        }
                        if ((result == null) || (treatEmptyAsDefault && result.isEmpty())) {
                            // The default is taken without any further check, so a null or empty
                            // default comes back unchanged.
                            result = defaultValue;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get a Credentials object having a username and password decoded from the "Authorization" request header, or
     * taken from the "username" and "password" request parameters if there is no such header.
     *
     * @param defaultUsername Default if no username provided by the request
     * @param defaultPassword Default if no password provided by the request
     * @return a username and password. Will never be null, but username and password inside object may be null.
     */
    @NotNull
    public static Credentials credentialsForRequest(final HttpServletRequest request,
                                                    @Nullable final String defaultUsername,
                                                    @Nullable final String defaultPassword)
            throws UnsupportedAuthenticationException {

        // The presence of this header alone chooses between decoding basic auth and reading form
        // parameters. Defaults are used only in the no-header path.
        String authEncoded = request.getHeader("Authorization");
        String user;
        String password;

        // The username and password fall back independently. A request carrying only a "username"
        // parameter returns that name paired with defaultPassword.
        if (authEncoded == null) {
            log.info("no auth provided, use defaults");
            user = request.getParameter("username");
            if (user == null) {
                user = defaultUsername;
            }
            password = request.getParameter("password");
            if (password == null) {
                password = defaultPassword;
            }
        } else if (!authEncoded.toLowerCase().startsWith("basic")) {
            throw new UnsupportedAuthenticationException("Only basic authentication is supported. Received this authentication "
                    + "header: (" + authEncoded + ") with this user-agent: (" + request.getHeader("User-Agent") + ")");
        } else {
            // substring(6) skips the five letters of the scheme plus one separator character, and
            // trim drops any further whitespace. "Basic abc=" becomes "abc=".
            String base64 = authEncoded.substring(6).trim();
            // new String(byte[]) decodes with the platform default charset.
            String authDecoded = new String(IOUtils.base64Decode(base64));

            // Splitting at the first colon lets the password contain colons: "ann:a:b" gives user
            // "ann" and password "a:b".
            int index = authDecoded.indexOf(':');

            user = authDecoded.substring(0, index);
            password = authDecoded.substring(index + 1);
            // Only the username is written to the log, not the password.
            log.config("Using username (" + user + ") and password from request");
        }
        return new Credentials(user, password);
    }

    /**
     * Set the response status to 401 and give an appropriate response
     *
     * @param response    The servlet response
     * @param realm       The Realm name which will appear in the login dialog
     * @param userMessage An optional message for the user
     */
    public static void sendCredentialsRequest(HttpServletResponse response, String realm, String userMessage)
            throws IOException {
        // Status and headers are set before anything is written, because writing the body may
        // commit the response.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // URL-encoding with UTF-8 turns spaces into "+" and percent-encodes quote characters, so
        // "My Realm" is sent as My+Realm and the realm cannot close the quoted string early.
        realm = URLEncoder.encode(realm, StandardCharsets.UTF_8);
        response.setHeader("WWW-Authenticate", "basic realm=\"" + realm + "\"");
        // The content type with its charset must be set before getWriter is called for the writer
        // to use UTF-8.
        response.setContentType("text/plain;charset=UTF-8");
        // A null message leaves the 401 body empty.
        if (userMessage != null) {
            response.getWriter().write(userMessage);
        }
    }

    /**
     * Returns this:<pre>
     *      &lt;!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.0 Transitional//EN"&gt;
     *      &lt;HTML&gt;
     *      &lt;HEAD&gt;&lt;TITLE&gt;title&lt;/TITLE&gt;&lt;/HEAD&gt;
     * </pre>
     * Subsequent elements, including the &lt;BODY&gt; tag, are left out.
     */
    public static String headWithTitle(String title) {
        // The title is concatenated verbatim. The result stops after </HEAD>, so the caller
        // appends BODY and the closing tags.
        return DOCTYPE + '\n' +
                "<HTML>\n" +
                "<HEAD><TITLE>" + title + "</TITLE></HEAD>\n";
    }

    /**
     * Get the most recently created log file matching the given prefix, or null if none is found.
     */
    public static File locateLogFile(final String prefixToMatch) {
        // Stays null when no handler yields a file.
        File result = null;
        // Only handlers attached to the root logger "" are examined, in their registration order,
        // and the first one that yields a file ends the search.
        final Handler[] handlers = LogManager.getLogManager().getLogger("").getHandlers();

        /*
         * The files, directory and prefix fields of the handlers are private, so they are read using reflection.
         */
        try {
            for (final Handler handler : handlers) {
                try {
                    Class<? extends Handler> clazz = handler.getClass();
                    // For a FileHandler, the private "files" array is read and its last entry is
                    // returned; prefixToMatch is not consulted in this branch. getDeclaredField
                    // looks only at the handler's own class, so a subclass of FileHandler throws
                    // NoSuchFieldException and is skipped.
                    if (handler instanceof FileHandler) {
                        final Field loggerFilesField = clazz.getDeclaredField("files");
                        loggerFilesField.setAccessible(true);
                        final File[] iFiles = (File[]) loggerFilesField.get(handler);
                        result = iFiles[iFiles.length - 1];
                        break;
                    } else {
                        // Other handlers must declare both "directory" and "prefix" on their own
                        // class. If either is missing, NoSuchFieldException skips to the next
                        // handler.
                        final Field loggerDirectoryField = clazz.getDeclaredField("directory");
                        final Field loggerPrefixField = clazz.getDeclaredField("prefix");
                        loggerDirectoryField.setAccessible(true);
                        loggerPrefixField.setAccessible(true);
                        final String directory = (String) loggerDirectoryField.get(handler);

                        // Putting prefixToMatch first means a null prefix field simply fails the
                        // exact comparison.
                        if (prefixToMatch.equals(loggerPrefixField.get(handler))) {
                            final File loggingDirectory = new File(directory);
                            if (loggingDirectory.exists() && loggingDirectory.isDirectory()) {
                                // listFiles returns null on an I/O error, which the null check
                                // below treats like an empty listing and moves on.
                                final File[] files = loggingDirectory.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File pathname) {
                                        return pathname.getName().startsWith(prefixToMatch);
                                    }
                                });
                                if (files != null && files.length != 0) {
                                    // File sorts by pathname, not by modification time, so the
                                    // last element is the lexicographically greatest matching
                                    // name.
                                    Arrays.sort(files);
                                    result = files[files.length - 1];
                                    break;
                                }
                            } else {
                                // A missing or non-directory path is only logged, and the loop
                                // continues with the next handler.
                                log.log(Level.WARNING,
                                        "Log directory " + directory + " does not exist, or is not a directory");
                            }
                        }
                    }
                } catch (NoSuchFieldException e) {
                    // This handler does not have the expected fields; try the next one
                }
            }
        } catch (IllegalAccessException e) {
            // This catch sits outside the loop, so an access failure ends the whole search and
            // returns whatever result holds.
            log.log(Level.WARNING, "Couldn't get log file", e);
        }

        return result;
    }

    /**
     * Set the Access-Control-* headers on this response
     *
     * @param allowOrigin A value for the Access-Control-Allow-Origin header. This value cannot safely contain untrusted
     *                    user input because it is sent to a response header.
     */
    public static void setAccessControlHeaders(final HttpServletRequest req, final HttpServletResponse resp,
                                               String allowOrigin) {
        // allowOrigin is sent verbatim.
        resp.setHeader("Access-Control-Allow-Origin", allowOrigin);
        // The allowed headers and method are echoed from the browser's preflight request headers,
        // so whatever it asked for is permitted.
        resp.setHeader("Access-Control-Allow-Headers", req.getHeader("Access-Control-Request-Headers"));
        resp.setHeader("Access-Control-Allow-Methods", req.getHeader("Access-Control-Request-Method"));
        // The public static field is read at call time, so an assignment to it affects every later
        // response.
        resp.setHeader("Access-Control-Expose-Headers", ACCESS_CONTROL_EXPOSE_HEADERS);

        // The CORS standard forbids credentials with a wildcard origin, so the header is set only
        // when the origin is not exactly "*". A null allowOrigin also takes this branch.
        if (!"*".equals(allowOrigin)) {
            resp.setHeader("Access-Control-Allow-Credentials", "true");
        } else {
            log.log(Level.WARNING, "Cannot set Access-Control-Allow-Credentials when Access-Control-Allow-Origin is "
                    + allowOrigin);
        }
    }

    /**
     * Returns the context init parameters as a multi-line string like this: <ul>
     * <li>name=value</li>
     * <li>name=value...</li>
     * </ul>
     *
     * @param maskParams Strings matching any part of the <em>name</em> of the parameter will have their value masked
     *                   out of the results and replaced with the marker value, <tt>&lt;masked&gt;</tt>. The match is
     *                   case-insensitive.
     */
    public static String dumpConfigValues(ServletContext context, String... maskParams) {
        // The delimiter starts empty and becomes StringUtils.CR after the first entry, so there is
        // no leading separator.
        StringBuilder sb = new StringBuilder();
        String delimiter = "";
        Enumeration<String> names = context.getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = context.getInitParameter(name);
            // The match is a case-insensitive substring test on the name: maskParam "pass" masks
            // "db.Password". With no maskParams, nothing is masked.
            for (String maskParam : maskParams) {
                if (name.toLowerCase().contains(maskParam.toLowerCase())) {
                    value = "<masked>";
                    // One match is enough; the remaining mask strings are skipped.
                    break;
                }
            }
            sb.append(delimiter).append(name).append('=').append(value);
            delimiter = StringUtils.CR;
        }
        return sb.toString();
    }

    /**
     * Looks the name up under java:comp/env/. Any NamingException, including an unbound name, is
     * logged as SEVERE and rethrown unchecked, so callers need no checked-exception handling.
     */
    public static Object getEnvironmentProperty(String propertyName) {
        try {
            InitialContext context = new InitialContext();
            return context.lookup("java:comp/env/" + propertyName);
        } catch (NamingException e) {
            String message = "Unable to retrieve property named " + propertyName;
            log.log(Level.SEVERE, message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Look up some environment property and return it as a Long
     */
    public static Long getEnvironmentPropertyLong(String propertyName) {
        // The cast throws ClassCastException when the bound entry has another type, for example an
        // Integer.
        return (Long) getEnvironmentProperty(propertyName);
    }

    /**
     * Look up some environment property and return it as a Boolean
     */
    public static Boolean getEnvironmentPropertyBoolean(String propertyName) {
        // Same lookup as above; the cast fails for a non-Boolean entry.
        return (Boolean) getEnvironmentProperty(propertyName);
    }

    /**
     * Look up some environment property and return it as a String
     */
    public static String getEnvironmentPropertyString(String propertyName) {
        // Same lookup as above; the cast fails for a non-String entry.
        return (String) getEnvironmentProperty(propertyName);
    }

    /**
     * Returns request parameters in a format like this: <code>
     *  name: value
     *  name2: value...
     * </code>
     */
    public static String dumpRequestParameters(Map<?, ?> map) {
        // Every map value must be an Object array, as getParameterMap supplies String[], or the
        // cast throws. {a=[1,2], b=[3]} yields "a: 1, 2", then CR, then "b: 3".
        StringBuilder response = new StringBuilder();
        String rowDelim = "";
        for (Map.Entry<?, ?> eachEntry : map.entrySet()) {
            String columnDelim = "";
            String key = String.valueOf(eachEntry.getKey());
            response.append(rowDelim).append(key).append(": ");
            Object[] value = (Object[]) eachEntry.getValue();
            for (Object o : value) {
                response.append(columnDelim).append(o);
                columnDelim = ", ";
            }
            rowDelim = StringUtils.CR;
        }
        return response.toString();
    }

    /**
     * Describe a request for logging: URL base, protocol, remote address and host, content type and length,
     * parameters and headers.
     *
     * @see #dumpRequestHeaders
     */
    public static String dumpRequest(@Nullable HttpServletRequest req) {
        // Returning a placeholder for null lets callers log without checking first.
        if (req == null) {
            return "<No request info>";
        } else {
            // The URL part stops at the context path; the servlet path and query are not included.
            // Parameters and headers come from the two dump helpers.
            return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort()
                    + req.getContextPath() + " " + req.getProtocol() + " from " + req.getRemoteAddr() + " / "
                    + req.getRemoteHost() + " with content type '" + req.getContentType() + "' / length: "
                    + req.getContentLengthLong() + " and parameters '" + dumpRequestParameters(req.getParameterMap())
                    + "' and headers:\n" + dumpRequestHeaders(req);
        }
    }

    /**
     * Print the headers for a request to a string, for logging. The format is this: <pre>
     *      headername: headervalue
     *      headername2: headervalue2...
     * </pre>
     * Headers without values have a trailing ": ".
     */
    public static String dumpRequestHeaders(@NotNull HttpServletRequest httpReq) {
        for (Enumeration<String> en = httpReq.getHeaderNames(); en.hasMoreElements(); ) {
            en.nextElement();
        }
        StringBuilder response = new StringBuilder();
        String rowDelim = "";
        // Each line is "name: " followed by all values of that header joined by ", ". A header
        // whose value enumeration is empty leaves just "name: ".
        for (Enumeration<String> en = httpReq.getHeaderNames(); en.hasMoreElements(); ) {
            String headerName = en.nextElement();
            response.append(rowDelim).append(headerName).append(": ");
            String columnDelim = "";
            for (Enumeration<String> valueEn = httpReq.getHeaders(headerName); valueEn.hasMoreElements(); ) {
                response.append(columnDelim).append(valueEn.nextElement());
                columnDelim = ", ";
            }
            rowDelim = StringUtils.CR;
        }
        return response.toString();
    }

    /**
     * Return a string representation of the headers in a response, for logging. Each line is of the form
     * <pre>
     *     header-name: value
     * </pre>
     * Each header is shown on a separate line. If the header has more than one value, it will be shown on multiple
     * lines.
     */
    public static String dumpResponseHeaders(HttpServletResponse response) {
        // Unlike the request dump, each value gets its own line joined with "\n". Two Set-Cookie
        // values produce two "Set-Cookie: ..." lines.
        StringBuilder sb = new StringBuilder();
        String delim = "";
        final Collection<String> headerNames = response.getHeaderNames();
        for (final String headerName : headerNames) {
            for (final String value : response.getHeaders(headerName)) {
                sb.append(delim).append(headerName).append(": ").append(value);
                delim = "\n";
            }
        }
        return sb.toString();
    }

    /**
     * Set the filename header, the content length and the content type, write the input stream to the output stream,
     * and close both streams.
     */
    public static void writeInputStreamInfo(InputStreamInfo info, final HttpServletResponse response) throws IOException {
        // Status and headers are set before the output stream is opened, since copying the body
        // commits the response.
        response.setStatus(HttpServletResponse.SC_OK);
        // The name is placed after "filename=" without quotes.
        response.setHeader("Content-Disposition", "filename=" + info.getName());
        // Goes through setContentLength so the int-sized fallback and its size check apply.
        setContentLength(response, info.getLength());
        response.setContentType(info.getContentType());
        // try-with-resources closes the output stream and then the input stream, even if the copy
        // throws.
        try (InputStream in = info.getStream();
             OutputStream out = response.getOutputStream()) {
            IOUtils.writeInputToOutput(in, out, 0x2000);
        }
    }

    /**
     * Starts true and is switched to false permanently by the first NoSuchMethodError from either
     * length method; nothing ever resets it.
     */
    private static boolean tomcat8OrLater = true;

    /**
     * Get request content length. Supports unlimited size if the container supports. Old versions of Tomcat limit to
     * integer size (about 2 gigabytes).
     */
    public static long getContentLength(ServletRequest request) {
        // Once the flag is false, every later call goes straight to the int-valued method without
        // trying the long one.
        if (tomcat8OrLater) {
            try {
                return request.getContentLengthLong();
            } catch (NoSuchMethodError e) {
                // Clearing the flag here makes later calls skip the failing method.
                tomcat8OrLater = false;
                log.log(Level.INFO, "Tomcat version is prior to 8; content length will be limited to int (2 gigabyte)");
            }
        }
        return request.getContentLength();
    }

    /**
     * Set response content length. Supports unlimited size if the container supports. Old versions of Tomcat limit to
     * integer size (about 2 gigabytes).
     */
    public static void setContentLength(ServletResponse response, long length) {
        if (tomcat8OrLater) {
            try {
                response.setContentLengthLong(length);
                return;
            } catch (NoSuchMethodError e) {
                tomcat8OrLater = false;
                log.log(Level.INFO, "Tomcat version is prior to 8; content length will be limited to int (2 gigabyte)");
            }
        }

        // Refuses lengths that an int cannot hold instead of letting the cast wrap. For example,
        // 3000000000 would become a negative int.
        if (length > Integer.MAX_VALUE) {
            throw new IllegalStateException("This version of Tomcat does not support content lengths over "
                    + "2 gigabytes. Requested content length: " + length);
        }

        // The cast is lossless here because of the check above.
        response.setContentLength((int) length);
    }

    /**
     * Get an existing session if it exists, or create one and store the description passed as a parameter.
     */
    public static HttpSession getOrCreateSession(HttpServletRequest req, @Nullable String description) {
        // orElseGet runs the lambda only when no session exists, so the description and RequestIp
        // attributes are written only at creation and never overwrite values on an existing
        // session.
        return getExistingSession(req).orElseGet(() -> {
            final HttpSession result = req.getSession(true);
            if (description != null) {
                result.setAttribute("SessionDescription", description);
            }
            // getRequestIpAddress may throw, in which case the session has already been created.
            result.setAttribute("RequestIp", ServletUtil.getRequestIpAddress(req));
            return result;
        });
    }

    public static java.util.Optional<HttpSession> getExistingSession(final HttpServletRequest req) {
        // getSession(false) never creates a session, so the Optional is empty when none exists.
        return Optional.ofNullable(req.getSession(false));
    }

    public static String getContextName(ServletContext context, String defaultContextName) {
        String contextName;
        try {
            // Catching Throwable means any failure, including linkage errors, moves on to the
            // reflective fallback.
            contextName = context.getContextPath();
        } catch (Throwable t) {
            // Fall back to reading the context path from the wrapped context object
            try {
                // Reads the private field "context" declared on the context object's own class and
                // calls that object's own getContextPath.
                Field f = context.getClass().getDeclaredField("context");
                f.setAccessible(true);
                Object contextObject = f.get(context);
                Class<?> contextClass = contextObject.getClass();
                Method m = contextClass.getDeclaredMethod("getContextPath");
                contextName = ((String) m.invoke(contextObject));
            } catch (Throwable t1) {
                log.log(Level.INFO, "Could not get context name using reflection", t1);
                // Fall back to the contextName init parameter, then to the default name
                contextName = context.getInitParameter("contextName");
                if (contextName != null) {
                    log.info("Could not dynamically determine contextName, but it was read successfully from init parameter: " + contextName);
                } else {
                    contextName = defaultContextName;
                    log.warning("Could not get context path because of this error (" + t + "). Will use default name " + contextName);
                }
            }
        }
        // Only one leading slash is stripped: "/shop" becomes "shop", and the root context ""
        // stays "".
        if (contextName.startsWith("/")) {
            contextName = contextName.substring(1);
        }
        return contextName;
    }

    /**
     * Get the host address for a request, taking into account proxy headers.
     */
    public static String getRequestIpAddress(HttpServletRequest request) {
        // This is an exact comparison, so "localhost:8080" does not match and goes through the
        // proxy-header path.
        if (("localhost").equals(request.getHeader("host"))) {
            return "127.0.0.1";
        } else {
            // Precedence is X-Real-IP taken as is, then the first X-Forwarded-For entry, then the
            // socket's remote address. Each step runs only when the previous one is absent.
            return Optional.ofNullable(request.getHeader("x-real-ip"))
                    .or(() -> Optional.ofNullable(request.getHeader("X-Forwarded-For")).map(forwardedString -> {
                        String result = processIpAddressString(forwardedString);
                        int separator = result.indexOf(',');
                        if (separator != -1) {
                            log.info("IP address contains commas; will strip out all but the first address: " + result);
                            result = result.substring(0, separator);
                        }
                        return result;
                    }))
                    .or(() -> Optional.ofNullable(request.getRemoteAddr()))
                    .orElseThrow(() -> new RuntimeException("Request IP address could not be obtained for request: "
                            + ServletUtil.dumpRequest(request)));
        }
    }

    /**
     * Get the name of the host which was requested for this request
     */
    public static String getRequestedHost(HttpServletRequest request) {
        // A proxy-supplied X-Forwarded-Host wins over the plain Host header.
        String hostHeader = request.getHeader("X-Forwarded-Host");
        if (hostHeader == null) {
            hostHeader = request.getHeader("Host");
        }
        // The port is removed only for names containing a dot: "example.com:8080" becomes
        // "example.com", while "localhost:8080" is kept whole.
        return processIpAddressString(hostHeader);
    }

    /**
     * Any value starting with "::", such as "::1", maps to 127.0.0.1. A value with both a dot and
     * a colon is cut at its first colon. Other IPv6 text such as "fe80::1" passes through
     * unchanged.
     */
    private static String processIpAddressString(String forwardedString) {
        String hostHeader;
        hostHeader = forwardedString;
        if (hostHeader.startsWith("::")) {
            hostHeader = "127.0.0.1";
        } else if (hostHeader.contains(".") && hostHeader.contains(":")) {
            // This part is for IpV4 when there is a port attached. The syntax usually looks like this: 192.168.1.220: 45104
            hostHeader = hostHeader.substring(0, hostHeader.indexOf(':'));
        }
        return hostHeader;
    }

    /**
     * Get a Server object, first through the Catalina MBean and otherwise through the
     * org.apache.catalina.ServerFactory class, which is looked up using Java reflection.
     */
    public static Server getServerFactory() {
        try {
            // findMBeanServer(null) returns every registered server and the first is used. An
            // empty list throws here and is caught by the Throwable handler below.
            MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
            // Builds the name Catalina:type=Server; its managedResource attribute is the Server
            // instance.
            ObjectName name = new ObjectName("Catalina", "type", "Server");
            return (Server) mBeanServer.getAttribute(name, "managedResource");
        } catch (Throwable t) {
            try {
                // The fallback calls the static no-argument getServer through reflection. A
                // failure here is wrapped with the reflective exception as its cause.
                return (Server) Class.forName("org.apache.catalina.ServerFactory").getMethod("getServer").invoke(null);
            } catch (Exception e) {
                throw new RuntimeException("Could not get ServerFactory get Server object", e);
            }
        }
    }

    // Find the request cookie with the given name
    public static Optional<Cookie> cookie(HttpServletRequest req, String cookieName) {
        // The Servlet API returns null, not an empty array, when the request has no cookies.
        if (req.getCookies() == null) {
            return Optional.empty();
        }

        // The comparison is case-sensitive and the first cookie with the name wins; later
        // duplicates are ignored.
        for (final Cookie cookie : req.getCookies()) {
            if (cookieName.equals(cookie.getName())) {
                return Optional.of(cookie);
            }
        }
        return Optional.empty();
    }

    /**
     * Only the first value of each parameter is kept: a=[x,y] gives a=x. Keys come from a map, so
     * toMap never meets a duplicate key.
     */
    public static Map<String, String> parameterMapSingleValues(Map<String, String[]> parameterMap) {
        return parameterMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, stringEntry -> stringEntry.getValue()[0]));
    }

    /**
     * Get the base URL of the servlet including servlet path, but omitting any trailing slash.
     */
    public static URL getBaseUrlIncludingServlet(HttpServletRequest request) {
        try {
            URL result;
            String forwardedPath;
            // Without x-forwarded-path, the base is cut from the request URL. With it, the base
            // path is derived from the forwarded path.
            if ((forwardedPath = request.getHeader("x-forwarded-path")) == null) {
                String pathPortion = request.getContextPath() + request.getServletPath();
                result = new URL(request.getRequestURL().substring(0,
                        request.getRequestURL().indexOf(pathPortion) + pathPortion.length()));
            } else {
                String uri = request.getRequestURI();
                int n = 1;
                // n ends as the length of the common tail of the two paths; comparison starts one
                // character before the end. That tail is then removed from the forwarded path: URI
                // "/app/items" and forwarded "/pub/items" share "/items", leaving "/pub".
                while (n < uri.length() && n < forwardedPath.length()
                        && uri.charAt(uri.length() - n - 1) == forwardedPath.charAt(forwardedPath.length() - n - 1)) {
                    n++;
                }
                String pathPortion = forwardedPath.substring(0, forwardedPath.length() - n);
                // This URL always carries the server port explicitly, along with the request's
                // scheme and server name.
                result = new URL(request.getScheme(), request.getServerName(), request.getServerPort(), pathPortion);
            }

            // A Forwarded header replaces the protocol and host while keeping the path from
            // result. If proto or host is missing, or the URL is malformed, result is used
            // unchanged.
            return Optional.ofNullable(request.getHeader("forwarded"))
                    .map(header -> {
                        final Map<String, String> forwarded = parseForwardedHeader(header);
                        final String proto = forwarded.get("proto");
                        final String host = forwarded.get("host");
                        if (proto == null || host == null) {
                            log.warning("Ignoring Forwarded header '" + header + "' because it does not contain both proto and host");
                            return result;
                        } else {
                            try {
                                return new URL(proto, host, result.getFile());
                            } catch (MalformedURLException e) {
                                log.log(Level.WARNING, "Could not build a URL from Forwarded header '"
                                        + header + "'; using " + result + " instead", e);
                                return result;
                            }
                        }
                    })
                    .orElse(result);
        } catch (MalformedURLException e) {
            // Only the URL constructors outside the Forwarded lambda reach here, and their
            // exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parse a string containing a Forwarded header into a map containing parameter, value pairs. If duplicate
     * parameters exist in the Forwarded string, the first one in string order will be used. Parameter names will be
     * converted to lower case. Parameter values will be trimmed.
     */
    static Map<String, String> parseForwardedHeader(String header) {
        Map<String, String> result = new HashMap<>();
        for (final String eachToken : header.split(";")) {
            int equals = eachToken.indexOf('=');
            // Tokens without "=" are skipped entirely.
            if (equals >= 0) {
                String name = eachToken.substring(0, equals).trim().toLowerCase();
                String value = eachToken.substring(equals + 1).trim();
                // One pair of surrounding double quotes is removed. A lone quote character is
                // shorter than two, so it is kept.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }

                // Entries with an empty name or value after trimming are dropped.
                if (!name.isEmpty() && !value.isEmpty()) {
                    // putIfAbsent keeps the first occurrence of a repeated parameter.
                    result.putIfAbsent(name, value);
                }
            }
        }
        return result;
    }
}
