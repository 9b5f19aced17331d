/*
 * Puts three Records data points into the Sync namespace, two for Table=orders and one for
 * Table=customers. It then reads them back through GetMetricDataRequest, restricted to the orders
 * dimension, and checks the summed values, the query label returned as metric name, the unit and
 * the dimensions.
 */
package com.nortetix.aws.cloudwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.aws.AwsStandInTests;
import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CloudWatchTest extends AwsStandInTests {
    @Test
    void putAndGetMetricData() throws Exception {
        Signer signer = new Signer(aws.getAccessKey(), aws.getSecretKey(), Region.euWest1);
        new PutMetricDataRequest(signer, "Sync",
                new MetricDatum("Records", Unit.Count, 3).withDimension("Table", "orders"),
                new MetricDatum("Records", Unit.Count, 5).withDimension("Table", "orders"),
                new MetricDatum("Records", Unit.Count, 100).withDimension("Table", "customers")).call();

        Metric metric = new Metric("Records", "Sync").addDimension(new Dimension("Table", "orders"));
        long now = System.currentTimeMillis();
        // The window runs from an hour before now to a minute after, so points stamped at put time
        // fall inside it, and a 3600-second period with Sum adds them up.
        List<MetricDatum> data = new GetMetricDataRequest(signer, new Date(now - 3_600_000), new Date(now + 60_000), null,
                GetMetricDataRequest.ScanBy.TimestampAscending)
                .addMetricDataQuery(new MetricDataQuery("q1", null, "Orders synced", new MetricStat(metric, 3600, "Sum", Unit.Count), true))
                .call();

        // Only the orders points count, 3 + 5 = 8, while the customers point of 100 is excluded by
        // the dimension; summing the list holds whether one bucket or several come back.
        assertEquals(8.0, data.stream().mapToDouble(datum -> datum.getValue().doubleValue()).sum());
        MetricDatum first = data.get(0);
        assertEquals("Orders synced", first.getMetricName());
        assertEquals(Unit.Count, first.getUnit());
        assertEquals(List.of(Map.entry("Table", "orders")), first.getDimensions());
    }
}
