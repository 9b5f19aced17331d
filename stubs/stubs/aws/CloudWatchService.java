/*
 * Keeps every PutMetricData point in one in-memory list for the object's lifetime; GetMetricData
 * filters that list for each query and groups the matches into period buckets, and handle is
 * synchronized, so both paths share the list under one lock.
 */
package stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.aws.AwsStandIn.AwsError;
import stubs.aws.AwsStandIn.Call;
import stubs.aws.AwsStandIn.Reply;

/**
 * Part of the stand-in for AWS (see {@link AwsStandIn}): CloudWatch metrics. PutMetricData (query
 * API) stores data points in memory; GetMetricData (JSON API) aggregates the points of each
 * MetricStat query into periods with its statistic (SampleCount, Sum, Average, Minimum, Maximum).
 * A metric is its namespace, name and exact set of dimensions.
 */
class CloudWatchService {
    private static final String NAMESPACE = "http://monitoring.amazonaws.com/doc/2010-08-01/";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final Pattern MEMBER_NAME = Pattern.compile("MetricData\\.member\\.(\\d+)\\.MetricName");

    private record DataPoint(String namespace, String metricName, Map<String, String> dimensions, String unit, double value, long epochSeconds) {
    }

    private final List<DataPoint> dataPoints = new ArrayList<>();

    synchronized Reply handle(Call call) throws IOException {
        String target = call.header("X-Amz-Target");
        if (target != null) {
            if (!target.equals("GraniteServiceVersion20100801.GetMetricData")) {
                throw new AwsError(400, "UnknownOperationException", "Unknown operation " + target);
            }
            return getMetricData(objectMapper.readTree(call.body));
        }
        if (!"PutMetricData".equals(call.param("Action"))) {
            throw new AwsError(400, "InvalidAction", "Could not find operation " + call.param("Action"));
        }
        putMetricData(call);
        return AwsStandIn.queryReply("PutMetricData", NAMESPACE, null);
    }

    private void putMetricData(Call call) {
        String namespace = call.requireParam("Namespace");
        for (String param : call.params.keySet()) {
            Matcher matcher = MEMBER_NAME.matcher(param);
            if (!matcher.matches()) continue;
            String member = "MetricData.member." + matcher.group(1) + ".";
            String value = call.param(member + "Value");
            // Each datum here must carry Value; CloudWatch also accepts Values with Counts, or
            // StatisticValues, in its place, and this stub rejects those.
            if (value == null) throw new AwsError(400, "MissingParameter", "The parameter " + member + "Value is required.");
            Map<String, String> dimensions = new TreeMap<>();
            for (int n = 1; call.param(member + "Dimensions.member." + n + ".Name") != null; n++) {
                dimensions.put(call.param(member + "Dimensions.member." + n + ".Name"), call.param(member + "Dimensions.member." + n + ".Value"));
            }
            String timestamp = call.param(member + "Timestamp");
            long epochSeconds = timestamp == null ? Instant.now().getEpochSecond() : OffsetDateTime.parse(timestamp).toEpochSecond();
            String unit = call.param(member + "Unit");
            dataPoints.add(new DataPoint(namespace, call.params.get(param), dimensions, unit == null ? "None" : unit,
                    Double.parseDouble(value), epochSeconds));
        }
    }

    private Reply getMetricData(JsonNode request) {
        long start = request.path("StartTime").asLong();
        long end = request.path("EndTime").asLong();
        int maxDatapoints = request.path("MaxDatapoints").asInt(100_800);
        boolean ascending = "TimestampAscending".equals(request.path("ScanBy").asText("TimestampDescending"));

        ObjectNode response = objectMapper.createObjectNode();
        ArrayNode results = response.putArray("MetricDataResults");
        response.putArray("Messages");
        int returned = 0;
        for (JsonNode query : request.path("MetricDataQueries")) {
            // Metric math expressions are refused here, whereas CloudWatch evaluates them.
            if (query.hasNonNull("Expression")) {
                throw new AwsError(400, "ValidationError", "This stand-in runs MetricStat queries only, not expressions");
            }
            JsonNode stat = query.path("MetricStat");
            JsonNode metric = stat.path("Metric");
            Map<String, String> dimensions = new TreeMap<>();
            for (JsonNode dimension : metric.path("Dimensions")) dimensions.put(dimension.path("Name").asText(), dimension.path("Value").asText());
            long period = stat.path("Period").asLong(60);
            String unit = stat.path("Unit").asText(null);

            // period start -> values in it
            TreeMap<Long, List<Double>> periods = new TreeMap<>();
            for (DataPoint point : dataPoints) {
                if (point.namespace().equals(metric.path("Namespace").asText()) && point.metricName().equals(metric.path("MetricName").asText())
                        && point.dimensions().equals(dimensions) && (unit == null || unit.equals(point.unit()))
                        && point.epochSeconds() >= start && point.epochSeconds() < end) {
                    periods.computeIfAbsent(point.epochSeconds() / period * period, key -> new ArrayList<>()).add(point.value());
                }
            }
            if (!query.path("ReturnData").asBoolean(true)) continue;

            ObjectNode result = results.addObject();
            result.put("Id", query.path("Id").asText());
            result.put("Label", query.path("Label").asText(metric.path("MetricName").asText()));
            ArrayNode timestamps = result.putArray("Timestamps");
            ArrayNode values = result.putArray("Values");
            boolean complete = true;
            for (Map.Entry<Long, List<Double>> entry : (ascending ? periods : periods.descendingMap()).entrySet()) {
                if (returned == maxDatapoints) {
                    complete = false;
                    break;
                }
                timestamps.add(entry.getKey());
                values.add(statistic(stat.path("Stat").asText(), entry.getValue()));
                returned++;
            }
            result.put("StatusCode", complete ? "Complete" : "PartialData");
        }
        return Reply.json(response.toString());
    }

    private static double statistic(String stat, List<Double> values) {
        return switch (stat) {
            case "SampleCount" -> values.size();
            case "Sum" -> values.stream().mapToDouble(Double::doubleValue).sum();
            case "Average" -> values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            case "Minimum" -> values.stream().mapToDouble(Double::doubleValue).min().orElse(0);
            case "Maximum" -> values.stream().mapToDouble(Double::doubleValue).max().orElse(0);
            // Percentile and other extended statistics fail here, while CloudWatch computes them.
            default -> throw new AwsError(400, "ValidationError", "The statistic " + stat + " is not one this stand-in computes");
        };
    }
}
