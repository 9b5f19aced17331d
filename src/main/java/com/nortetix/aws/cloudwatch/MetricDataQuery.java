/*
 * Immutable description of one query in a GetMetricData request: an id plus an optional
 * expression, label and MetricStat, and whether its data is returned. Jackson writes the getters
 * with Pascal-case keys (Id, Expression, Label, MetricStat, ReturnData).
 */
package com.nortetix.aws.cloudwatch;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonNaming(PropertyNamingStrategy.PascalCaseStrategy.class)
public class MetricDataQuery {
    /**
     * GetMetricDataRequest.call uses this id as the metric name of the results when label is null.
     */
    @NotNull
    private final String id;

    @Nullable
    private final String expression;

    @Nullable
    private final String label;

    /**
     * When null, GetMetricDataRequest.call labels results with Unit.None and attaches no
     * dimensions.
     */
    @Nullable
    private final MetricStat metricStat;

    private final boolean returnData;

    public MetricDataQuery(@NotNull String id,
                           @Nullable String expression,
                           @Nullable String label,
                           @Nullable MetricStat metricStat,
                           boolean returnData) {
        this.id = id;
        this.expression = expression;
        this.label = label;
        this.metricStat = metricStat;
        this.returnData = returnData;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @Nullable
    public String getExpression() {
        return expression;
    }

    @Nullable
    public MetricStat getMetricStat() {
        return metricStat;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    public boolean isReturnData() {
        return returnData;
    }

}
