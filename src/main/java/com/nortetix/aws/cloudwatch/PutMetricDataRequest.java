/*
 * Sends a Query-protocol PutMetricData call to CloudWatch. The constructor captures the namespace
 * and datums. _send flattens them into sorted URL parameters, opens the connection and signs it
 * with SigV4 for service "monitoring". call() sends with retry and validates the result. Only
 * name, unit, value and dimensions of each datum are sent; timestamps and statistic values are
 * not.
 */
package com.nortetix.aws.cloudwatch;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class PutMetricDataRequest extends AwsRequest<PutMetricDataRequest> {
    @NotNull
    final String namespace;
    @NotNull
    final List<MetricDatum> metricData;

    public PutMetricDataRequest(@NotNull Signer signer, @NotNull String namespace, @NotNull MetricDatum... metricData) {
        super(signer);
        this.namespace = namespace;
        this.metricData = Arrays.asList(metricData);
    }

    /**
     * Nothing is returned; the result is only validated.
     */
    public void call() throws IOException {
        AwsResult awsResult = this.sendWithRetry();
        awsResult.validate();
    }

    @Override
    protected AwsResult _send(String nextToken) throws IOException {
        // The assert runs only with -ea; otherwise a null signer reaches signRequestV4 below and
        // throws NullPointerException.
        Signer signerNotNull = this.getSigner();
        assert signerNotNull != null;
        // The host and the signing below both use the request's region, else the signer's default
        // region, else usEast1.
        String region = this.getRegion().code;
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // TreeMap sorts keys lexicographically, so member.10 precedes member.2; order carries no
        // meaning because each key holds its own index, and the same map is handed to the signer.
        SortedMap<String, String> params = new TreeMap<>();
        params.put("Action", "PutMetricData");
        params.put("Version", "2010-08-01");
        params.put("Namespace", this.namespace);

        // Member indexes in the query parameters are 1-based
        for (int metricNum = 0; metricNum < this.metricData.size(); metricNum++) {
            int metric1Based = metricNum + 1;
            MetricDatum metricDatum = this.metricData.get(metricNum);
            params.put("MetricData.member." + metric1Based + ".MetricName", metricDatum.getMetricName());

            // Unit and Value are left out when null, so a datum with a null value sends only its
            // name and dimensions.
            if (metricDatum.getUnit() != null) {
                params.put("MetricData.member." + metric1Based + ".Unit", metricDatum.getUnit().toString());
            }
            if (metricDatum.getValue() != null) {
                params.put("MetricData.member." + metric1Based + ".Value", metricDatum.getValue().toString());
            }

            List<Map.Entry<String, String>> dimensions = metricDatum.getDimensions();
            // For the second datum's first dimension the keys are
            // MetricData.member.2.Dimensions.member.1.Name and
            // MetricData.member.2.Dimensions.member.1.Value.
            for (int dimensionNum = 0; dimensionNum < dimensions.size(); dimensionNum++) {
                int dimension1Based = dimensionNum + 1;
                Map.Entry<String, String> dimension = dimensions.get(dimensionNum);
                params.put("MetricData.member." + metric1Based + ".Dimensions.member." + dimension1Based + ".Name", dimension.getKey());
                params.put("MetricData.member." + metric1Based + ".Dimensions.member." + dimension1Based + ".Value", dimension.getValue());
            }
        }


        URL cloudWatchUrl;
        // Parameters travel in the URL query string after "/?", not in a request body; the host is
        // built from the same region code that is used for signing.
        cloudWatchUrl = serviceUrl("https", "monitoring." + region + ".amazonaws.com", "/?" + IOUtils.urlEncodeMap(params));
        HttpURLConnection cloudWatchConnection = (HttpURLConnection) cloudWatchUrl.openConnection();

        //Sign the request
        signerNotNull.signRequestV4(cloudWatchConnection, this.getRegion(), "monitoring", this, params, null);

        // Downloads the response before returning it, so call() can validate it directly.
        return new AwsResult(cloudWatchConnection, ResponseStyle.none, this).download();
    }
}
