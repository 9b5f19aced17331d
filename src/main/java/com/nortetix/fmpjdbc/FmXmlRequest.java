/*
 * Sends one form-encoded query to FileMaker Server's XML endpoint and turns the answer into field
 * definitions, records and date patterns. The constructor fixes the endpoint URL and credentials.
 * doRequest opens the connection, posts the query, maps HTTP failures to exceptions and hands the
 * parsed DOM to parse. parse fills the shared state that the getters read. The connection stays
 * open until closeRequest disconnects it and empties the records, so doRequest must run before the
 * getters return data.
 */
package com.nortetix.fmpjdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One request to FileMaker Server's XML publishing (the fmresultset grammar at
 * /fmi/xml/fmresultset.xml): sends the query, then holds the field definitions and records of the
 * response.
 */
public class FmXmlRequest extends FmRequest {
    private static final Logger log = Logger.getLogger(FmXmlRequest.class.getName());

    /**
     * Used for every HTTPS connection to FileMaker Server, including container downloads; the JVM's
     * defaults unless replaced.
     */
    public static SSLSocketFactory fmiSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Both static fields are read each time doRequest opens a connection, so replacing them
     * affects every later request in the JVM.
     */
    public static HostnameVerifier fmiHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * FileMaker's error for a find that matches no records, which is an empty result rather than a
     * failure.
     */
    static final int NO_RECORDS_MATCH = 401;

    /**
     * One record of the response: its id, modification count and the first repetition of each
     * field, in the order of the field definitions ("" for empty).
     */
    public record FmRecord(String recordId, String modId, String[] values) {
    }

    /**
     * Fixed at construction; the query never goes into it but is sent as the POST body.
     */
    private final URL url;
    @Nullable
    private final String username;
    @Nullable
    private final String password;
    /**
     * Kept after doRequest so that closeRequest can disconnect it; null before the first request
     * and after closing.
     */
    private HttpURLConnection connection;
    /**
     * Null until parse has run once, which is how getFieldDefinitions tells that no request was
     * made.
     */
    private FmFieldList fieldDefinitions;
    /**
     * An immutable empty list before any request and after closeRequest; parse swaps in a new
     * ArrayList.
     */
    private List<FmRecord> records = Collections.emptyList();
    /**
     * Defaults kept only when a response has no datasource element.
     */
    private String dateFormat = "MM/dd/yyyy";
    private String timeFormat = "HH:mm:ss";
    private String timestampFormat = "MM/dd/yyyy HH:mm:ss";

    /**
     * @param protocol "http" or "https"
     * @param port     the port, or -1 for the protocol's default
     */
    public FmXmlRequest(String protocol, String host, int port, @Nullable String username, @Nullable String password) throws IOException {
        // Port -1 makes URL use the protocol's default port; an unknown protocol throws
        // MalformedURLException, which is an IOException.
        this.url = new URL(protocol, host, port, "/fmi/xml/fmresultset.xml");
        this.username = username;
        this.password = password;
    }

    /**
     * Posts the query and reads the response.
     *
     * @param query the form-encoded query, for example "-db=Contacts&-lay=People&-findall"
     * @throws SQLException with FileMaker's error code as its error code if FileMaker reports an
     *                      error; "no records match" (401) is an empty result instead
     */
    @Override
    public void doRequest(String query) throws IOException, SQLException {
        // Only the logged form joins URL and query; the request itself still posts the query in
        // the body below.
        concatUrl = url + "?" + query;
        if (log.isLoggable(Level.FINE)) {
            log.fine("FileMaker XML request: " + concatUrl);
        }
        // openConnection does not connect yet, so TLS, timeouts, headers and method must all be
        // set before getOutputStream.
        connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(fmiSocketFactory);
            ((HttpsURLConnection) connection).setHostnameVerifier(fmiHostnameVerifier);
        }
        connection.setConnectTimeout(getConnectTimeoutMilliseconds());
        connection.setReadTimeout(getReadTimeoutMilliseconds());
        if (username != null) {
            // A null password is sent as empty, so user "admin" with no password encodes the token
            // "admin:".
            String token = username + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Closing the body stream before asking for the status ends the request body.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(query.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // An HTTP 401 becomes SQLState 28000 with vendor code 212, matching how FileMaker reports
        // a refused account.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new SQLException("FileMaker Server refused the account '" + username + "': " + ErrorCodes.getMessage(212), "28000", 212);
        } else if (status >= 400) {
            throw new IOException("FileMaker Server answered HTTP " + status + " " + connection.getResponseMessage() + " for " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Could not read the XML response of " + url + ": " + e, e);
        }
    }

    private void parse(Document document) throws SQLException {
        Element root = document.getDocumentElement();
        Element error = firstChild(root, "error");
        // A response without an error element counts as code 0.
        int errorCode = error == null ? 0 : Integer.parseInt(error.getAttribute("code"));
        // Code 401 falls through, so an empty resultset gives no records rather than an exception.
        if (errorCode != 0 && errorCode != NO_RECORDS_MATCH) {
            throw new SQLException(ErrorCodes.getMessage(errorCode) + " (FileMaker error " + errorCode + ")", null, errorCode);
        }
        Element datasource = firstChild(root, "datasource");
        if (datasource != null) {
            dateFormat = datasource.getAttribute("date-format");
            timeFormat = datasource.getAttribute("time-format");
            timestampFormat = datasource.getAttribute("timestamp-format");
        }
        // A new list each time, so definitions from an earlier response never carry over.
        fieldDefinitions = new FmFieldList();
        Element metadata = firstChild(root, "metadata");
        if (metadata != null) {
            for (Element definition : children(metadata, "field-definition")) {
                fieldDefinitions.add(new FmFieldList.FmField(definition.getAttribute("name"), definition.getAttribute("type"), definition.getAttribute("result"),
                    "yes".equals(definition.getAttribute("auto-enter")), "yes".equals(definition.getAttribute("not-empty"))));
            }
        }
        records = new ArrayList<>();
        Element resultset = firstChild(root, "resultset");
        if (resultset != null) {
            for (Element record : children(resultset, "record")) {
                // One slot per field definition, prefilled with "" so fields absent from a record
                // read as empty.
                String[] values = new String[fieldDefinitions.size()];
                Arrays.fill(values, "");
                for (Element field : children(record, "field")) {
                    int index = fieldDefinitions.indexOf(field.getAttribute("name"));
                    Element data = firstChild(field, "data");
                    // A field whose name is not found (-1) or that has no data element leaves its
                    // slot at ""; only the first data element is read, which is the first
                    // repetition.
                    if (index != -1 && data != null) {
                        values[index] = data.getTextContent();
                    }
                }
                records.add(new FmRecord(record.getAttribute("record-id"), record.getAttribute("mod-id"), values));
            }
        }
    }

    @Nullable
    private static Element firstChild(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Looks only at direct element children with an exact node name; text and whitespace nodes and
     * deeper descendants are skipped.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int n = 0; n < nodes.getLength(); n++) {
            Node node = nodes.item(n);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * @throws SQLException if no request was made yet
     */
    @Override
    public FmFieldList getFieldDefinitions() throws SQLException {
        if (fieldDefinitions == null) {
            throw new SQLException("No request has been made");
        }
        return fieldDefinitions;
    }

    /**
     * Returns the internal list itself: empty before any request, after a 401 result and after
     * closeRequest.
     */
    public List<FmRecord> getRecords() {
        return records;
    }

    /**
     * The date, time and timestamp patterns of the response's values, for SimpleDateFormat.
     */
    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    @Override
    public void closeRequest() {
        // Connection is set to null after disconnecting, so a second call only resets the records.
        records = Collections.emptyList();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
