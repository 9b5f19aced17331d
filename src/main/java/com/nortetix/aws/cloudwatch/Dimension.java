/*
 * Immutable name/value pair that tags one slice of a metric; Jackson writes its getters with
 * Pascal-case keys (Name, Value). Value equality lets Metric compare its dimension lists.
 */
package com.nortetix.aws.cloudwatch;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@JsonNaming(PropertyNamingStrategy.PascalCaseStrategy.class)
public class Dimension {

    @NotNull
    private final String name;

    @NotNull
    private final String value;

    public Dimension(@NotNull String name, @NotNull String value) {
        this.name = name;
        this.value = value;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Dimension dimension = (Dimension) o;
        // Both fields are dereferenced directly, so this relies on the @NotNull constructor
        // parameters; a null name or value would throw NullPointerException here.
        return name.equals(dimension.name) &&
                value.equals(dimension.value);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal dimensions land in the same bucket
        // in sets and map keys.
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return "Dimension{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
