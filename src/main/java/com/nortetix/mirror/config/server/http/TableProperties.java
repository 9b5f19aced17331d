package com.nortetix.mirror.config.server.http;

import com.nortetix.fm.FMDateUtils;
import com.nortetix.shared.Bool;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Only the count accessors are synchronized; the other fields are plain.
 */
public final class TableProperties {
    private static final Logger log = Logger.getLogger(TableProperties.class.getName());
    private String modTime;
    private List<String> cols;
    /**
     * <code>null</code> if no count is known, in which case a query is always considered needed.
     */
    @Nullable
    private Long count;
    private Long totalDbCount, accessibleCount;

    @Nullable
    public synchronized Long getCount() {
        return count;
    }

    public synchronized void setCount(@Nullable Long count) {
        this.count = count;
    }

    public Long getTotalDbCount() {
        return totalDbCount;
    }

    public void setTotalDbCount(Long totalDbCount) {
        this.totalDbCount = totalDbCount;
    }

    public String getModTime() {
        return modTime;
    }

    public void setModTime(String modTime) {
        this.modTime = modTime;
    }

    public List<String> getCols() {
        return cols;
    }

    public void setCols(List<String> cols) {
        this.cols = cols;
    }

    /**
     * Determine whether records of this table need to be queried.
     *
     * @param requestedTimestamp Time to check if the table was modified
     *                           after, or -1 to skip the modification time check.
     * @return false if the table has no records, or if its modification time is
     * missing or before the requestedTimestamp; true otherwise.
     */
    public boolean isQueryNeeded(long requestedTimestamp) {
        if (count == null) {
            // No count known; assume the query is needed.
            return true;
        } else if (count == 0) {
            // No records; return empty result.
            log.config("No records in client table, returning empty result");
            return false;
        } else if (requestedTimestamp != -1) {
            // Default value will indicate that we should perform the query
            long mostRecentModTimeMs = Long.MAX_VALUE;
            if ((modTime != null) && (modTime.length() > 0)) {
                try {
                    // The FileMaker timestamp number is truncated to its whole part before
                    // conversion, so "12.9" converts as 12.
                    mostRecentModTimeMs = FMDateUtils.fmTimestampNumberToMilliseconds(Double.valueOf(modTime).longValue());
                } catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Could not parse value '" + modTime
                        + "' as a modification timestamp numeric value. Will treat as an empty modification timestamp.", e);
                }
            }
            // A modTime equal to requestedTimestamp still counts as modified; only a strictly
            // earlier one skips the query.
            if ((modTime == null) || (modTime.length() == 0) || (mostRecentModTimeMs < requestedTimestamp)) {
                if (log.isLoggable(Level.CONFIG)) {
                    log.config("Requested timestamp " + new Date(requestedTimestamp) +
                        " is after the last record change time of " + new Date(mostRecentModTimeMs) +
                        " (raw modTime " + modTime + "), returning empty result");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * With accessibleCount unknown, this and isFilteredByAccessPrivileges give the same answer:
     * whether count differs from totalDbCount.
     */
    public boolean isFilteredByScript() {
        if (accessibleCount == null) {
            // Unknown
            return !Bool.equals(count, totalDbCount);
        } else {
            // Known
            return !(Bool.equals(count, accessibleCount));
        }
    }

    /**
     * With accessibleCount known, privileges filter when accessibleCount differs from
     * totalDbCount, while the script filter compares count with accessibleCount.
     */
    public boolean isFilteredByAccessPrivileges() {
        if (accessibleCount == null) {
            // Unknown
            return !Bool.equals(count, totalDbCount);
        } else {
            return !(Bool.equals(accessibleCount, totalDbCount));
        }
    }

    @Override
    public String toString() {
        return "TableProperties{" +
            "modTime='" + modTime + '\'' +
            ", cols=" + cols +
            ", count=" + count +
            ", totalDbCount=" + totalDbCount +
            '}';
    }
}
