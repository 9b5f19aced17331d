/*
 * Builds, signs and sends SimpleDB HTTP requests for the request subclasses and turns failures
 * into typed exceptions. The constructor fixes the API version, _send picks GET or POST from
 * whether any post parameters are set, signs through the shared Signer and downloads the XML
 * response. getEndpoint picks the host from the region and the encrypt flag, and validate is meant
 * to run on each result before it is read.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.NoSuchDomainException;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

abstract public class SimpleDbRequest extends AwsRequest<SimpleDbRequest> {
    private final static Logger log = Logger.getLogger(SimpleDbRequest.class.getName());

    private final boolean encrypt;

    public SimpleDbRequest(@NotNull Signer signer, boolean encrypt) {
        super(signer);
        this.encrypt = encrypt;

        // Every SimpleDB request carries this API version, set before any subclass adds its own
        // parameters.
        setQueryParam("Version", "2009-04-15");
    }

    @Override
    protected AwsResult _send(String nextToken) throws IOException {
        URL endpoint = getEndpoint();
        String queryString = IOUtils.urlEncodeMap(getAllParams());
        // Any post parameter, such as the NextToken added by SelectRequest, sends the whole
        // request as POST; otherwise every parameter goes in the URL.
        boolean usePost = !getPostParams().isEmpty();

        String requestMethod = usePost ? "POST" : "GET";

        HttpURLConnection connection;
        if (getSigner() == null) throw new IllegalStateException("Signer must not be null");
        
        if (usePost) {
            // For POST the signer receives every parameter, and the same URL-encoded parameters
            // from above are written as the request body.
            URL url = getSigner().signRequestV2WithQueryParams(endpoint, requestMethod, getAllParams());

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(requestMethod);
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            IOUtils.postDataToUrlConnection(queryString, connection);
        } else {
            // For GET only the query parameters are signed, since there are no post parameters in
            // this branch.
            URL url = new URL(endpoint, "?" + queryString);
            url = getSigner().signRequestV2WithQueryParams(url, requestMethod, getQueryParams());

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(requestMethod);

            connection.setDoOutput(false);
            connection.setUseCaches(false);
        }

        try {
            // Only AWSRuntimeException is logged with the request description before being
            // rethrown; IOException passes through unlogged.
            return new AwsResult(connection, ResponseStyle.xml, this).download();
        } catch (AWSRuntimeException e) {
            log.log(Level.WARNING, "SimpleDbRequest failed: " + this.toString());
            throw e;
        }
    }

    @NotNull
    protected URL getEndpoint() throws MalformedURLException {
        // The usEast1 region uses the global host; any other region puts its code in the host, so
        // a code of eu-west-1 gives sdb.eu-west-1.amazonaws.com.
        return (getRegion() == Region.usEast1) ?
                serviceUrl(encrypt ? "https" : "http", "sdb.amazonaws.com", "") :
                serviceUrl(encrypt ? "https" : "http", "sdb." + getRegion().code + ".amazonaws.com", "");
    }

    protected final void validate(AwsResult awsResult) throws NoSuchDomainException {
        // The domain check runs before the generic validation, so a missing domain raises
        // NoSuchDomainException instead of a general error.
        NoSuchDomainException.check(awsResult, this);
        awsResult.validate();
    }
}
