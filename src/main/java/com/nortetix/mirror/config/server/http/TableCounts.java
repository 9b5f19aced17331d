/*
 * Holds record counts for one table, taken at a single timestamp, and exposes them to JSON under
 * fixed property names. toTableProperties carries allObjectCount and allObjectUnfilteredCount over
 * as the count and the total database count, while totalRecordCount and modifiedCount stay here.
 * Equality and hashing cover all five fields.
 */
package com.nortetix.mirror.config.server.http;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public final class TableCounts {
    /**
     * The timestamp the counts were taken for; unannotated, so its JSON name follows the getter.
     */
    private long forTimestamp;
    private Long totalRecordCount;
    private Long allObjectUnfilteredCount;
    private Long allObjectCount;
    private Integer modifiedCount;

    /**
     * Copies only two counts; the other fields of the new TableProperties stay unset. A null
     * allObjectCount stays null, so isQueryNeeded treats the count as unknown and queries.
     */
    TableProperties toTableProperties() {
        final TableProperties result = new TableProperties();
        result.setCount(allObjectCount);
        result.setTotalDbCount(allObjectUnfilteredCount);
        return result;
    }

    public long getForTimestamp() {
        return forTimestamp;
    }

    public void setForTimestamp(long forTimestamp) {
        this.forTimestamp = forTimestamp;
    }

    @JsonProperty("totalRecordCount")
    public Long getTotalRecordCount() {
        return totalRecordCount;
    }

    public void setTotalRecordCount(Long totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }

    @JsonProperty("allObjectUnfilteredCount")
    public Long getAllObjectUnfilteredCount() {
        return allObjectUnfilteredCount;
    }

    public void setAllObjectUnfilteredCount(Long allObjectUnfilteredCount) {
        this.allObjectUnfilteredCount = allObjectUnfilteredCount;
    }

    @JsonProperty("allObjectCount")
    public Long getAllObjectCount() {
        return allObjectCount;
    }

    public void setAllObjectCount(Long allObjectCount) {
        this.allObjectCount = allObjectCount;
    }

    @JsonProperty("modifiedCount")
    public Integer getModifiedCount() {
        return modifiedCount;
    }

    public void setModifiedCount(Integer modifiedCount) {
        this.modifiedCount = modifiedCount;
    }

    /**
     * @return true if both the total record count and the unfiltered count are known and they differ.
     */
    @JsonIgnore
    public boolean isRecordLevelAccessFiltered() {
        // For example, a totalRecordCount of 120 with an unfiltered count of 100 gives true, and
        // either value being null gives false; Long.equals compares by value.
        return totalRecordCount != null
            && allObjectUnfilteredCount != null
            && !totalRecordCount.equals(allObjectUnfilteredCount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TableCounts that = (TableCounts) o;
        // forTimestamp is a primitive long boxed by Objects.equals, which gives the same result as
        // ==.
        return Objects.equals(forTimestamp, that.forTimestamp) && Objects.equals(totalRecordCount, that.totalRecordCount) && Objects.equals(allObjectUnfilteredCount, that.allObjectUnfilteredCount) && Objects.equals(allObjectCount, that.allObjectCount) && Objects.equals(modifiedCount, that.modifiedCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(forTimestamp, totalRecordCount, allObjectUnfilteredCount, allObjectCount, modifiedCount);
    }

    @Override
    public String toString() {
        return "TableCounts{" + "allObjectCount=" + allObjectCount + ", forTimestamp=" + forTimestamp + ", totalRecordCount=" + totalRecordCount + ", allObjectUnfilteredCount=" + allObjectUnfilteredCount + ", modifiedCount=" + modifiedCount + '}';
    }
}
