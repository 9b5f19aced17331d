/*
 * Pairs a Metric with a period, a statistic name and an optional unit to form the MetricStat part
 * of a MetricDataQuery. Jackson writes it with Pascal-case keys. GetMetricDataRequest reads back
 * its unit and its metric's dimensions when building results. Equality includes the nested Metric,
 * so it also depends on that metric's dimension list.
 */
package com.nortetix.aws.cloudwatch;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonNaming(PropertyNamingStrategy.PascalCaseStrategy.class)
public class MetricStat {

    @NotNull
    private final Metric metric;

    /**
     * Stored as given; no range check is made here.
     */
    private final int period;

    /**
     * Free-form statistic name sent unchanged, with no validation here.
     */
    @NotNull
    private final String stat;

    /**
     * A null unit makes GetMetricDataRequest.call fall back to Unit.None.
     */
    @Nullable
    private final Unit unit;

    public MetricStat(@NotNull Metric metric, int period, @NotNull String stat, @Nullable Unit unit) {
        this.metric = metric;
        this.period = period;
        this.stat = stat;
        this.unit = unit;
    }

    @NotNull
    public Metric getMetric() {
        return metric;
    }

    public int getPeriod() {
        return period;
    }

    @NotNull
    public String getStat() {
        return stat;
    }

    @Nullable
    public Unit getUnit() {
        return unit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricStat metricStat = (MetricStat) o;
        // Unit is compared by reference, so two stats match only when they hold the same Unit
        // instance or both hold null.
        return period == metricStat.period &&
                metric.equals(metricStat.metric) &&
                stat.equals(metricStat.stat) &&
                unit == metricStat.unit;
    }

    @Override
    public int hashCode() {
        // Includes the metric's hash, which changes when that metric gains dimensions.
        return Objects.hash(metric, period, stat, unit);
    }

    @Override
    public String toString() {
        return "MetricStat{" +
                "metric=" + metric +
                ", period=" + period +
                ", stat='" + stat + '\'' +
                ", unit=" + unit +
                '}';
    }
}
