/*
 * Builds a JSON-protocol CloudWatch GetMetricData request and turns the reply into MetricDatum
 * objects. The constructor sets the time window, optional datapoint limit, ordering and protocol
 * headers as JSON parameters, and addMetricDataQuery collects queries. _send attaches the query
 * list and targets the regional monitoring host. call() sends with retry, downloads and validates
 * the reply, then reads only the first MetricDataResults entry. It labels the resulting datums
 * with the first query's label or id, unit and dimensions.
 */
package com.nortetix.aws.cloudwatch;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonNaming(PropertyNamingStrategy.PascalCaseStrategy.class)
public class GetMetricDataRequest extends AwsRequest<GetMetricDataRequest> {

    /**
     * Constant names are sent verbatim through name(), so renaming a constant changes the value
     * sent as ScanBy.
     */
    public enum ScanBy {
        TimestampDescending,
        TimestampAscending
    }

    /**
     * Serialized only when _send runs, so queries added after construction are still sent; index 0
     * also supplies the naming, unit and dimensions used in call().
     */
    @NotNull
    private final List<MetricDataQuery> metricDataQueries = new ArrayList<>();

    public GetMetricDataRequest(@Nullable Signer signer,
                                @NotNull Date startTime,
                                @NotNull Date endTime,
                                @Nullable Integer maxDatapoints,
                                @NotNull ScanBy scanBy) {
        super(signer);

        // Integer division drops milliseconds: 1,700,000,000,999 ms becomes 1,700,000,000 seconds.
        setJsonParam("StartTime", startTime.getTime() / 1000);
        setJsonParam("EndTime", endTime.getTime() / 1000);
        // When null, the MaxDatapoints key is left out entirely rather than sent as null.
        if (maxDatapoints != null) setJsonParam("MaxDatapoints", maxDatapoints);
        setJsonParam("ScanBy", scanBy.name());

        setRequestProperty("X-Amz-Target", "GraniteServiceVersion20100801.GetMetricData");
        setRequestProperty("Content-Encoding", "amz-1.0");
        setRequestProperty("Accept", "application/json");
    }

    /**
     * Returns this for chaining; a null argument is not rejected and is stored as is.
     */
    public GetMetricDataRequest addMetricDataQuery(MetricDataQuery metric) {
        metricDataQueries.add(metric);
        return this;
    }

    public List<MetricDatum> call() throws IOException {
        AwsResult awsResult = sendWithRetry().download().validate();
        String responseString = awsResult.getResponseAsString();

        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, ?>>> deserialized = objectMapper.readValue(responseString, Map.class);
        List<Map<String, ?>> metricDataResults = deserialized.get("MetricDataResults");

        // Only the first result entry is read; an empty MetricDataResults list makes get(0) throw
        // IndexOutOfBoundsException.
        Map<String, ?> deserialized0 = metricDataResults.get(0);
        List<Number> timestamps = (List<Number>) deserialized0.get("Timestamps");
        List<Number> values = (List<Number>) deserialized0.get("Values");

        List<MetricDatum> results = new ArrayList<>();

        // Metadata comes from the first query so that it lines up with the first result entry read
        // above.
        MetricDataQuery metricDataQuery0 = this.metricDataQueries.get(0);

        String metricName = metricDataQuery0.getLabel();
        if (metricName == null) {
            metricName = metricDataQuery0.getId();
        }

        // Falls back to Unit.None both when there is no MetricStat and when its unit is null,
        // because Optional.map turns a null result into an empty Optional.
        Unit unit = Optional.ofNullable(metricDataQuery0.getMetricStat())
                            .map(MetricStat::getUnit)
                            .orElse(Unit.None);

        List<Dimension> dimensions = Optional.ofNullable(metricDataQuery0.getMetricStat())
                                             .map(MetricStat::getMetric)
                                             .map(Metric::getDimensions)
                                             .orElse(Collections.emptyList());

        // Timestamps and values are paired by index; values must be at least as long as timestamps
        // or get(i) throws.
        for (int i = 0; i < timestamps.size(); i++) {
            MetricDatum metricDatum = new MetricDatum(metricName, unit, values.get(i));
            // Timestamps come back in epoch seconds
            metricDatum.setTimestamp(new Date(timestamps.get(i).longValue() * 1000));
            for (Dimension dimension : dimensions) {
                // withDimension mutates and returns the same object, so the reassignment keeps the
                // same datum.
                metricDatum = metricDatum.withDimension(dimension.getName(), dimension.getValue());
            }
            results.add(metricDatum);
        }
        return results;
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException, AWSRuntimeException {
        // Checked before any parameter is set, so an empty request fails without contacting the
        // service.
        if (this.metricDataQueries.isEmpty()) {
            throw new IllegalStateException("You must include at least one metric query");
        }
        setJsonParam("MetricDataQueries", this.metricDataQueries);

        // Region code us-west-2 gives host monitoring.us-west-2.amazonaws.com with an empty path.
        URL cloudWatchUrl = serviceUrl("https", "monitoring." + getRegion().code + ".amazonaws.com", "");
        return defaultSend(cloudWatchUrl, "monitoring", ResponseStyle.json, ResponseStyle.json);
    }
}
