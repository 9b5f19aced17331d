/*
 * One metric value with a fixed name, unit and value, plus a mutable timestamp, statistic values
 * and ordered dimension entries. PutMetricDataRequest flattens each datum into query parameters.
 * GetMetricDataRequest builds one per returned datapoint and sets its timestamp and dimensions
 * after construction.
 */
package com.nortetix.aws.cloudwatch;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single unit of data that can be posted to CloudWatch.
 *
 * This class is mutable and final.
 */
public final class MetricDatum {
    /**
     * Entries keep insertion order, which PutMetricDataRequest turns into 1-based member numbers;
     * repeated names are not merged.
     */
    @NotNull
    private final List<Map.Entry<String, String>> dimensions;
    @NotNull
    private final String metricName;

    /**
     * Neither PutMetricDataRequest's parameter building nor toString reads this field.
     */
    @Nullable
    Object statisticValues;

    /**
     * Filled by GetMetricDataRequest from epoch seconds; PutMetricDataRequest does not send it.
     */
    @Nullable
    Date timestamp;

    @Nullable
    private final Unit unit;

    @Nullable
    private final Number value;

    public MetricDatum(@NotNull String metricName, @Nullable Unit unit, @Nullable Number value) {
        // Capacity 5 is only a sizing hint; the list grows past it as dimensions are added.
        this.dimensions = new ArrayList<>(5);
        this.metricName = metricName;
        this.unit = unit;
        this.value = value;
    }

    /**
     * Mutates this datum and returns it, so the return value can be chained or ignored.
     */
    public MetricDatum withDimension(String name, String value) {
        this.dimensions.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
        return this;
    }

    @NotNull
    public List<Map.Entry<String, String>> getDimensions() {
        // Returns the live list, so changes made through it show up when PutMetricDataRequest
        // later builds parameters.
        return dimensions;
    }

    @NotNull
    public String getMetricName() {
        return metricName;
    }

    @Nullable
    public Object getStatisticValues() {
        return statisticValues;
    }

    @Nullable
    public Date getTimestamp() {
        return timestamp;
    }

    @Nullable
    public Unit getUnit() {
        return unit;
    }

    @Nullable
    public Number getValue() {
        return value;
    }

    public void setStatisticValues(@Nullable Object statisticValues) {
        this.statisticValues = statisticValues;
    }

    public void setTimestamp(@Nullable Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "MetricDatum{" +
                "dimensions=" + dimensions +
                ", metricName='" + metricName + '\'' +
                ", timestamp=" + timestamp +
                ", unit=" + unit +
                ", value=" + value +
                '}';
    }
}
