/*
 * Names a CloudWatch metric by metric name, optional namespace and an ordered, growable dimension
 * list. It is nested inside MetricStat, and GetMetricDataRequest copies its dimensions onto every
 * returned datum. Equality and hash cover all three fields, and dimension order matters because
 * list equality is positional.
 */
package com.nortetix.aws.cloudwatch;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonNaming(PropertyNamingStrategy.PascalCaseStrategy.class)
public class Metric {

    @NotNull
    private final String metricName;

    /**
     * May be null; equals uses Objects.equals, so two metrics with null namespaces compare equal.
     */
    @Nullable
    private final String namespace;

    @NotNull
    private final List<Dimension> dimensions;

    public Metric(@NotNull String metricName, @Nullable String namespace) {
        // Each Metric owns its own list, which addDimension grows in call order.
        this.dimensions = new ArrayList<>();
        this.metricName = metricName;
        this.namespace = namespace;
    }

    @NotNull
    public String getMetricName() {
        return metricName;
    }

    @Nullable
    public String getNamespace() {
        return namespace;
    }

    @NotNull
    public List<Dimension> getDimensions() {
        // Returns the live internal list; adding to it changes this metric's equality and hash.
        return dimensions;
    }

    /**
     * Duplicates are kept as separate entries; returns this for chaining.
     */
    public Metric addDimension(Dimension dimension) {
        this.dimensions.add(dimension);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Metric metric = (Metric) o;
        return metricName.equals(metric.metricName) &&
                Objects.equals(namespace, metric.namespace) &&
                dimensions.equals(metric.dimensions);
    }

    @Override
    public int hashCode() {
        // Depends on the mutable dimension list, so a Metric used as a map key or set member must
        // not gain dimensions afterwards.
        return Objects.hash(metricName, namespace, dimensions);
    }

    @Override
    public String toString() {
        return "Metric{" +
                "metricName='" + metricName + '\'' +
                ", namespace='" + namespace + '\'' +
                ", dimensions=" + dimensions +
                '}';
    }
}
