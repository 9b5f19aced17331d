/*
 * Base for SQS query-API calls on one queue. The constructor sets the API version parameter and
 * picks the region from the queue URL's host, and subclasses add their own action parameters.
 * _send sends everything to the queue's host and path and asks for an XML reply.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.URI;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for calls on one SQS queue in the query API: the parameters go in the query string of a
 * GET to the queue URL, signed with signature version 4 for the queue's region, and the reply is
 * XML. encrypt picks https over http.
 */
public abstract class SQSRequest extends AwsRequest<SQSRequest> {
    private final boolean encrypt;
    @NotNull
    private final String queueUrl;

    /**
     * The region is read from the queue's host, as in sqs.us-west-2.amazonaws.com; a host without
     * one leaves the signer's default region.
     */
    public SQSRequest(Signer signer, boolean encrypt, @NotNull String queueUrl) {
        super(signer);
        this.encrypt = encrypt;
        this.queueUrl = queueUrl;

        setQueryParam("Version", "2012-11-05");
        // For a host such as sqs.us-west-2.amazonaws.com the labels are tried left to right, and
        // the first one that Region.getRegionByCode knows sets the region.
        for (String hostPart : URI.create(queueUrl).getHost().split("\\.")) {
            Region region = Region.getRegionByCode(hostPart);
            if (region != null) {
                setRegion(region);
                break;
            }
        }
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        URI queue = URI.create(queueUrl);
        // getRawPath keeps any percent-encoding of the queue path exactly as it appears in the
        // queue URL.
        URL url = serviceUrl(encrypt ? "https" : "http", queue.getHost(), queue.getRawPath());
        return defaultSend(url, "sqs", ResponseStyle.none, ResponseStyle.xml);
    }
}
