package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.format.ByteLengthFormat;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.misc.net.Subnet;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.shared.StringUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Servlet that streams container data to clients, each download published under a random UUID for
 * one sync session. The data comes either from a database BLOB or from a URL that this server
 * fetches.
 */
public class BinaryTransfer extends HttpServlet {
    private static final Logger log = Logger.getLogger( BinaryTransfer.class.getName() );

    /**
     * Source of one download. Either blob or url must be set, and doGet rejects an entry with
     * neither. When both are set, blob wins. The password is left out of toString because the
     * object is logged.
     */
    public static class ContainerFetchData {
        String username;
        String password;
        URL url;
        String filename;
        Blob blob;

        @Override
        public String toString() {
            return "ContainerFetchData{" +
                    "username='" + username + '\'' +
                    ", url=" + url +
                    ", filename='" + filename + '\'' +
                    ", blob=" + blob +
                    '}';
        }
    }

    /**
     * Outer key is the sync session id, inner key is the UUID in the download path. An entry
     * leaves this map on its first download, or all at once through removeSessionData.
     */
    private static final Map<String, Map<String, ContainerFetchData>> containersForSession = new ConcurrentHashMap<>();
    /** Cache of container fetch data, in case it is needed again. Holds fewer than 100 entries. */
    private static final Map<String, ContainerFetchData> containerCache = Collections.synchronizedMap(new LinkedHashMap<String, ContainerFetchData>(100) {
        // Insertion order, so the entry dropped is the one added first, not the one least recently
        // read. Eviction runs after each put.
        protected boolean removeEldestEntry(Map.Entry<String, ContainerFetchData> eldest) {
            return size() >= 100;
        }
    });

    @Nullable
    private static final String contextName = AppSettings.getSharedInstance().getProperty("contextName");

    /** Setting this to `true` will cause Mirror to advertise only on the 'private' port, rather than on the default
     * port and then the private port. */
    private static final boolean binaryTransferOnPrivatePort = Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("binaryTransferOnPrivatePort"));

    /**
     * A later call with the same uuid and session replaces the earlier entry. The inner map is
     * created on first use for each session.
     */
    public static void addTempDownloadUrl(String uuid, String syncSessionId, ContainerFetchData container) {
        containersForSession.computeIfAbsent(syncSessionId, s -> new ConcurrentHashMap<>()).put(uuid, container);
        log.log(Level.FINE, "Storing temp download container with UUID {0} for session {1} with name {2}", new Object[]{uuid, syncSessionId, container.filename});
    }

    /**
     * Drops every download of the session that was never fetched, so their data does not stay in
     * memory.
     */
    public static void removeSessionData(String syncSessionId) {
        var sessionData = containersForSession.remove(syncSessionId);
        // This warning will help identify where keys were never removed, which really shouldn't happen. Removing the
        // keys is important to prevent memory leaks.
        if (sessionData != null && !sessionData.isEmpty()) {
            log.warning(("Should have been 0 items in sessionData for syncSesesion %s, " +
                    "but these keys were never removed, which should happen in a successful download: %s").formatted(syncSessionId, sessionData.keySet()));
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        long startTime = System.currentTimeMillis();
        var clientSessionId = req.getParameter("sessionId");
        log.fine("BinaryTransfer received request for " + req.getPathInfo() + " with sessionId " + clientSessionId);

        FileMakerDatabaseV6.noteRequestFromClient(clientSessionId, startTime);

        // A missing sessionId throws NullPointerException before any response is written, though
        // the request has already been noted.
        Objects.requireNonNull(clientSessionId, "No sessionId parameter was supplied");

        ContainerFetchData container = null;
        // Obtained outside the try so the catch blocks can write an error body and the finally can
        // close it.
        OutputStream out = resp.getOutputStream();

        try {
            // Path info looks like /<uuid>/<filename>, as built by publishContainerData. Only the
            // UUID segment is used for the lookup.
            var uuid = StringUtils.textBefore(req.getPathInfo().substring(1), "/", true);
            var sessionData = containersForSession.get(clientSessionId);
            if (sessionData != null) {
                // Removing the entry means a second fetch of the same UUID is served from
                // containerCache.
                container = sessionData.remove(uuid);
            }
            // If we didn't get it from the session data, check to see if it's in the cache. If not, we consider
            // it unavailable.
            if (container == null) {
                container = containerCache.get(uuid);
            } else {
                // Kept in the cache so a repeated request for this UUID still finds it after its
                // removal from the session.
                containerCache.put(uuid, container);
            }

            if (container == null) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                var message = "No binary data was found for UUID " + uuid + "; it was either already fetched or it was never published.";
                log.log(Level.WARNING, message);
                out.write(message.getBytes(StandardCharsets.UTF_8));
                return;
            }

            InputStream in;
            long length;
            if (container.blob != null) {
                var blob = container.blob;
                try {
                    in = blob.getBinaryStream();
                    try {
                        length = blob.length();
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Could not determine length of BLOB", e);
                        // -1 means unknown length, the same convention URLConnection uses.
                        length = -1;
                    }
                } catch (SQLException e) {
                    throw new IOException("Could not get binary data from BLOB. " + e.getMessage(), e);
                }
            } else if (container.url != null) {
                var connection = container.url.openConnection();
                // Credentials are sent only when a username is present. An empty username means no
                // authentication.
                if (container.username != null && !container.username.isEmpty()) {
                    IOUtils.setRequestAuthentication(connection, container.username, container.password);
                    log.fine("Authenticating to URL " + container.url + " with username " + container.username);
                }
                in = connection.getInputStream();
                // Content type and length are copied from the remote response. The length is set
                // again below from the long value.
                resp.setContentType(connection.getContentType());
                length = connection.getContentLengthLong(); // Will be -1 if not known
                resp.setContentLength(connection.getContentLength());
            } else {
                throw new IllegalStateException("Both the container.blob and container.url were null; this is not allowed! " + container);
            }

            // A body of 1 to 4 bytes is read into memory so its text can be logged as a warning
            // and then still sent to the client.
            if (length > 0 && length <= 4) {
                byte[] contents = new byte[(int) length];
                var bytesRead = in.read(contents);
                in = new ByteArrayInputStream(contents, 0, bytesRead);
                log.warning("Length is only " + length + " bytes long for a BLOB; something is probably wrong. Contents: '" + new String(contents, StandardCharsets.UTF_8) + "'");
            }

            // Overrides any length already set from the URL connection.
            resp.setContentLengthLong(length);

            long bytesWritten;
            try {
                // Copies in 128 KiB (131072 byte) chunks.
                bytesWritten = IOUtils.writeInputToOutput(in, out, 128 * 1024);
                if (bytesWritten == 0) {
                    log.warning("Received zero bytes for container: " + container);
                }
                if (Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("keepContainerDataAfterDownload"))) {
                    log.warning("Keeping container data for " + uuid + " in memory, because keepContainerDataAfterDownload is set to true. This should be turned off except for debugging.");
                }
            } finally {
                // The input is closed even if the copy fails. The output is closed in the outer
                // finally.
                in.close();
            }

            var duration = System.currentTimeMillis() - startTime;
            // Guards against dividing by zero on sub-millisecond transfers. For example, 2,000,000
            // bytes in 500 ms gives 4,000,000 bytes/second.
            float bytesPerSecond = (duration == 0) ? 0 : bytesWritten * 1000.0F / duration;
            var format = new ByteLengthFormat();
            log.config("Sent " + bytesWritten + " bytes for " + container.filename + " in " + duration + " milliseconds (" + format.format(bytesPerSecond) + "/second) to client " + clientSessionId);
        } catch (IOException e) {
            log.log(Level.WARNING, "Failed to send binary data for container " + container, e);
            try {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                // For example, the message "Connection refused: connect" gives the filename
                // "error_Connection refused| connect". The body keeps the unchanged text.
                var errorMessage = "error_" + e.getMessage();
                // Colons and slashes won't work in filenames, so replace them
                resp.setHeader("Content-Disposition", "attachment; filename=" + errorMessage.replace(':', '|').replace('/', '|'));
                out.write(errorMessage.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e2) {
                // Writing the error can itself fail once the response is committed or the
                // connection is gone, so both exceptions are logged.
                log.log(Level.WARNING, "Could not send error information to client", e2);
                log.log(Level.WARNING, "Original error information", e);
            }
        } catch (RuntimeException | Error e) {
            log.log(Level.WARNING, "Failed to send binary data due to an unexpected error for container " + container, e);
            // Rethrown after logging. The finally still closes the output first.
            throw e;
        } finally {
            // Always close the output stream, whichever way the request ended.
            out.close();
        }
    }

    /**
     * Registers fetchData under a new UUID and returns the URLs to offer the client, most
     * preferred first. An address with no explicit port yields two URLs (default port, then direct
     * port), so the result holds 1 to 4 URLs.
     */
    public static URL[] publishContainerData(ContainerFetchData fetchData, MirrorConfig config, String syncSessionId, String targetIpAddress) {
        // Remove a port number appended to an IPv4 address, like "host:port"
        if (targetIpAddress.contains(":") && targetIpAddress.contains(".")) {
            targetIpAddress = targetIpAddress.substring(0, targetIpAddress.indexOf(':'));
        }

        var uuid = UUID.randomUUID().toString();
        // Slashes are encoded FileMaker-style, as underscores.
        // But then we get a situation where, if the original filename has an underscore, we can't tell the
        // difference between that and a slash!
        var encodedFilename = urlEncodeMinimal(fetchData.filename).replace("%2F", "_");
        // The path has the form /<contextName>/binaryTransfer/<uuid>/<filename>, which doGet
        // splits to find the UUID.
        var callbackPath = IOUtils.urlEncoded("/" + contextName + "/binaryTransfer/" + uuid + "/") + encodedFilename;
        // Registered before the URLs are built, so the entry exists by the time the client can
        // request it.
        addTempDownloadUrl(uuid, syncSessionId, fetchData);
        boolean preferInternal = false;
        // Loopback targets always count as internal. A failed subnet check leaves preferInternal
        // false.
        if (!targetIpAddress.equals("localhost") && !targetIpAddress.equals("127.0.0.1")) {
            try {
                preferInternal = Subnet.isSameSubnet(InetAddress.getByName(targetIpAddress));
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not determine whether " + targetIpAddress + " is in our subnet or not. Will assume not.", e);
            }
        } else {
            preferInternal = true;
        }

        // Defaults to http; uses the SSL setting of the hub or first spoke SQL server if it is hosted at the sync
        // server's internal address.
        boolean useSsl = false;
        // The hub takes precedence over the first spoke. Either decides only when it is a SQL
        // server hosted at the sync server's internal address.
        if (config.getHubDatabaseProperties() instanceof SqlProperties
                && ((SqlProperties)config.getHubDatabaseProperties()).getHostname().equals(config.getSyncServerInternalAddress())) {
            useSsl = ((SqlProperties) config.getHubDatabaseProperties()).isSsl();
        }
        else if (config.getFirstSpokeProperties() instanceof SqlProperties
                && ((SqlProperties)config.getFirstSpokeProperties()).getHostname().equals(config.getSyncServerInternalAddress())) {
            useSsl = ((SqlProperties) config.getFirstSpokeProperties()).isSsl();
        }

        // Sometimes we need to point them to the app server port ("private port"), not the default port
        int directPort = whatIsMyPort(useSsl);

        boolean targetAddressIsLocalhost = false;
        try {
            // Also catches host names that resolve to loopback. A failed lookup leaves this false.
            targetAddressIsLocalhost = "127.0.0.1".equals(InetAddress.getByName(targetIpAddress).getHostAddress());
        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Error while looking up target host address", e);
        }

        String[] addresses;
        // The order of addresses here is the order in which the URLs are offered.
        if ("127.0.0.1".equals(targetIpAddress) || "localhost".equals(targetIpAddress) || targetAddressIsLocalhost) {
            // If the target is the local machine, serve the file from the loopback address.
            addresses = new String[] { "127.0.0.1" };
        }
        else if (!config.isExternalAddressesDifferent()) {
            addresses = new String[] { config.getSyncServerInternalAddress() };
        }
        else if (preferInternal) {
            addresses = new String[] { config.getSyncServerInternalAddress(), config.getSyncServerExternalAddress() };
        }
        else {
            addresses = new String[] { config.getSyncServerExternalAddress(), config.getSyncServerInternalAddress() };
        }

        try {
            // At most two addresses times two ports.
            var urls = new ArrayList<URL>(4);

            for (String mirrorSyncAddress : addresses) {
                // An address that already has a scheme keeps it, even if that scheme disagrees
                // with useSsl.
                if (!mirrorSyncAddress.startsWith("http://") && !mirrorSyncAddress.startsWith("https://")) {
                    mirrorSyncAddress = (useSsl ? "https" : "http") + "://" + mirrorSyncAddress;
                }

                // If no port is specified, offer the default port (unless binaryTransferOnPrivatePort is set) and
                // the direct port.
                var rawUrl = new URL(mirrorSyncAddress);
                if (rawUrl.getPort() == -1) {
                    if (!binaryTransferOnPrivatePort) {
                        // Port -1 leaves the port out of the URL, so the scheme default (80 or
                        // 443) is used.
                        urls.add(new URL(rawUrl.getProtocol(), rawUrl.getHost(), -1, callbackPath));
                    }
                    urls.add(new URL(rawUrl.getProtocol(), rawUrl.getHost(), directPort, callbackPath));
                // If they specify the port number, we can only serve the file on that port.
                } else {
                    urls.add(new URL(rawUrl.getProtocol(), rawUrl.getHost(), rawUrl.getPort(), callbackPath));
                }
            }

            return urls.toArray(new URL[0]);
        } catch (MalformedURLException e) {
            // Never should happen.
            throw new RuntimeException(e);
        }
    }

    /** This is a form of URL encoding that does the minimal amount of encoding necessary to avoid wreaking havoc
     * with the URL, while still allowing file system-friendly characters like dashes, dots, etc. The result is
     * that the encoded URL can be used to download the file and store it within the same file system, but still
     * help avoid issues with erroneous data in the URL. */
    private static String urlEncodeMinimal(String input) {
        // Characters found in encodingArray are replaced. All others, including non-ASCII, are
        // copied as they are. For example, "my file#1.pdf" becomes "my%20file%231.pdf".
        char[] inputChars = input.toCharArray();
        // Sized for the worst case, where every char becomes three, like "%2F".
        var result = new StringBuilder(input.length() * 3);

        for (char c : inputChars) {
            // Chars past the end of the table never need encoding.
            var encoded = c >= encodingArray.length ? null : encodingArray[c];
            // Didn't need encoding, so keep the original char
            if (encoded == null) {
                result.append(c);
            } else {
                result.append(encoded);
            }
        }

        return result.toString();
    }

    /**
     * Indexed by char code. A null entry means the char is kept as it is. The highest entry is '~'
     * (126).
     */
    private static final String[] encodingArray;

    static {
        char[] encode = {' ', ';', '/', '?', ':', '@', '=', '?', '<', '>', '#', '%', '{', '}', '|', '\\', '^', '~', '[',
                ']', '`'};

        var encodings = new ArrayList<String>(127);
        for (char c : encode) {
            // This is necessary to avoid ArrayIndexOutOfBounds when replacing individual characters
            for (int addCount = c + 1 - encodings.size(); addCount > 0; addCount--) {
                encodings.add(null);
            }

            // URLEncoder turns a space into "+", which is only meaningful in query strings, so it
            // is changed to "%20".
            var encodedValue = URLEncoder.encode(String.valueOf(c), StandardCharsets.UTF_8).replace("+", "%20");
            encodings.set(c, encodedValue);
        }
        // Any weird control characters, too
        for (int n = 0; n <= 31; n++) {
            char c = (char) n;
            // This is necessary to avoid ArrayIndexOutOfBounds when replacing individual characters
            for (int addCount = c + 1 - encodings.size(); addCount > 0; addCount--) {
                encodings.add(null);
            }
            // Codes 0 to 31 become %00 to %1F.
            encodings.set(c, URLEncoder.encode(String.valueOf(c), StandardCharsets.UTF_8));
        }

        encodingArray = encodings.toArray(new String[0]);
    }

    /**
     * -1 means the port has not been looked up yet.
     */
    private static int sslPort = -1, httpPort = -1;
    /**
     * Returns the port of an HTTP connector with the matching scheme on the first service. It
     * prefers 443 or 80, and also uses those when no connector matches.
     */
    public static int whatIsMyPort(boolean ssl) {
        // Check cache
        if (ssl && (sslPort != -1)) {
            return sslPort;
        } else if (!ssl && (httpPort != -1)) {
            return httpPort;
        }

        var server = ServletUtil.getServerFactory();
        var firstService = server.findServices()[0];
        var ports = new HashSet<Integer>();
        for ( var connector : firstService.findConnectors() ) {
            // The protocol must start with "HTTP", so a connector speaking another protocol is
            // skipped even if its scheme matches.
            if ((ssl && "https".equals(connector.getScheme()) && connector.getProtocol().startsWith("HTTP")) ||
                (!ssl && "http".equals(connector.getScheme()) && connector.getProtocol().startsWith("HTTP"))) {
                // This is super helpful when debugging both Http and Https connectors
                log.info("Candidate connector: " + connector);
                ports.add(connector.getPort());
            }
        }
        if (ssl) {
            // The standard port wins when present, which matches the URL built without a port.
            if (ports.contains(443) || ports.isEmpty()) {
                sslPort = 443;
            } else {
                // It's possible for someone's quick setup of Mirror to have some other port number. Don't know
                // why we'd have two SSL ports, but it could happen. Just return the first one we found.
                sslPort = ports.iterator().next();
            }
            return sslPort;
        } else {
            if (ports.contains(80) || ports.isEmpty()) {
                httpPort = 80;
            } else {
                // It's possible for someone's quick setup of Mirror to have some other port number. Don't know
                // why we'd have two HTTP ports, but it could happen. Just return the first one we found.
                httpPort = ports.iterator().next();
            }
            return httpPort;
        }
    }

}
