/*
 * Downloads a resource through a DataClient with a plain GET and hands back the open
 * HttpURLConnection so the caller can stream the body. execute is overridden to do the whole job
 * itself. Only the path and query of the stored URL go to client.openRequest, and the connection
 * is prepared and connected before being wrapped. The result's parse then returns that same
 * connection.
 */
package com.nortetix.fmapi;

import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class GetUrlRequest extends DataApiRequest<HttpURLConnection> {

    /**
     * The scheme, host and port of this URL are never read by execute; only its path and query are
     * used.
     */
    private final URL url;

    GetUrlRequest(URL url) {
        this.url = url;
    }

    public GetUrlRequest(String url) {
        this(toURL(url));
    }

    /**
     * Rethrows MalformedURLException unchecked because the String constructor must call this(...)
     * first and so cannot wrap the conversion in a try block.
     */
    private static URL toURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ExecuteResult<HttpURLConnection> execute(@NotNull DataClient client) throws IOException {
        // URL.getFile returns the path plus the query, so a URL with path /Streaming/a.png and
        // query x=1 passes /Streaming/a.png?x=1.
        HttpURLConnection connection = client.openRequest(url.getFile(), "GET", null);
        prepareConnection(connection);
        connection.connect();
        // parse reads nothing: it returns the already connected connection, so the caller owns its
        // streams and must read and close them, as main does.
        return new ExecuteResult<HttpURLConnection>(connection, this, "GetUrlRequest") {
            @Override
            public HttpURLConnection parse() {
                return connection;
            }
        };
    }

    @Override
    protected ExecuteResult<HttpURLConnection> _execute(@NotNull DataClient client) throws IOException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    /**
     * Demo that loads one record, takes the URL held in its Container2_external field, downloads
     * it through the same client and copies the bytes to a local file.
     */
    public static void main(String[] args) throws IOException {
        Logger log = Logger.getLogger(GetUrlRequest.class.getName());
        // The server address comes from the com.nortetix.fmapi.server system property when it is
        // set, and try-with-resources closes the client when the demo ends.
        try (DataClient client = new DataClient("MS6", "admin", "admin", System.getProperty("com.nortetix.fmapi.server", "https://fms.example"))) {
            GetRecordRequest request = new GetRecordRequest("MS6", 35292);
            GetRecordsResult record = request.execute(client).parse();
            String container2 = record.getRecords().get(0).getFieldData().get("Container2_external");
            log.info("Container URL: " + container2);
            GetUrlRequest getUrlRequest = new GetUrlRequest(container2);
            HttpURLConnection connection = getUrlRequest.execute(client).parse();
            File outputFile = new File("/tmp/container.png");
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(outputFile)) {
                IOUtils.writeInputToOutput(in, out, 8192);
            }
            log.info("File has been written to " + outputFile);
        }
    }
}
