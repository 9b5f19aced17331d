/*
 * Serves as the base for a sync node tied to one table configuration. At construction it caches
 * where the writeback column sits among the sync-ordered data columns and whether any data column
 * is binary. Row data is handled as an Object[], and those two cached values drive alternate-id
 * extraction and Blob freeing. Callers feed per-node metrics through the update and increment
 * methods, and getDatabaseMetrics reports them. Unwritten foreign-key corrections are handed to
 * UnwrittenForeignKeys, but hasUnwrittenFields stays false unless a subclass overrides
 * canWriteCorrections.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.core.AppSettings;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.UnwrittenForeignKeys;
import com.nortetix.sync.Database;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeAdaptor;
import com.nortetix.sync.NodeAlternateId;
import com.nortetix.sync.NodeConfiguration;

import java.sql.Blob;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.serial.SerialBlob;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMirrorNode extends NodeAdaptor implements Node, NodeAlternateId, AutoCloseable {
    
    private static final Logger log = Logger.getLogger(AbstractMirrorNode.class.getName());
    private final TableConfig tableConfig;
    private final boolean hasBinaryColumns;
    /**
     * Holds the writeback column's position in sync order, or -1 from indexOf when it is not among
     * those columns; -1 makes supportsAlternateId false.
     */
    private final int writebackIndex;
    // metrics
    private int insertCount;
    private int updateCount;
    private int deleteCount;
    private int postMessageCount;
    /**
     * Minimums start at MAX_VALUE and maximums at MIN_VALUE so the first sample replaces both; a
     * first time of 40 gives min 40 and max 40.
     */
    private int postMessageMinNetworkTime = Integer.MAX_VALUE;
    private int postMessageMaxNetworkTime = Integer.MIN_VALUE;
    private int postMessageTotalNetworkTime;
    private int minProcessingTime = Integer.MAX_VALUE;
    private int maxProcessingTime = Integer.MIN_VALUE;
    private int totalProcessingTime;
    private int totalProcessingCount;
    private int networkRetryCount;
    private long totalBytesFromDevice = 0L;
    private long totalBytesToDevice = 0L;
    
    protected AbstractMirrorNode(MirrorConfig mainConfig, TableConfig tableConfig, @NotNull Database database, boolean hub) {
        super(database, hub);
        this.tableConfig = tableConfig;
        writebackIndex = mainConfig.getDataColumnsInSyncOrder(tableConfig).indexOf(tableConfig.getWriteback());

        // The scan stops at the first binary column; the flag lets free skip rows entirely for
        // tables without binary data.
        boolean hasBinary = false;
        for (ColumnInfo eachCol : tableConfig.getDataColumns()) {
            if (eachCol.isBinary()) {
                hasBinary = true;
                break;
            }
        }
        hasBinaryColumns = hasBinary;
    }

    /**
     * @param data object to check for unwritten fields
     * @return true if corrections can be written, the data has unwritten foreign keys,
     * and repairing unwritten foreign keys is enabled.
     */
    @Override
    public boolean hasUnwrittenFields(@NotNull Object data) {
        // canWriteCorrections is tested first, so in this base class neither the data check nor
        // the setting lookup runs. An absent setting counts as "true", and any value other than a
        // case-insensitive "true" disables repair.
        return canWriteCorrections() && UnwrittenForeignKeys.hasUnwritten(data) &&
                Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("repairUnwrittenForeignKeys", "true"));
    }

    /**
     * Subclasses that can write repaired foreign keys back override this to return true.
     */
    protected boolean canWriteCorrections() {
        return false;
    }
    
    @Override
    @Nullable
    public Object correctionFor(@NotNull Object ownData, @NotNull List<Object> counterpartData, @NotNull List<Node> counterpartNodes, @NotNull NodeConfiguration whichNodes) {
        // Each referenced node's sync id is resolved against whichNodes, and this node's toString
        // labels the record in the helper's output.
        return UnwrittenForeignKeys.correctionFor(
            ownData,
            counterpartData,
            counterpartNodes,
            ref -> ref.getSyncId(whichNodes),
            "a record in " + this);
    }

    @Override
    @Nullable
    public Object correctionFor(@NotNull Object ownData, @NotNull List<Object> counterpartData, @NotNull List<Node>  counterpartNodes, @NotNull NodeConfiguration whichNodes, @NotNull Set<String> fields) {
        // Same as the overload above, but the correction is limited to the given field names.
        return UnwrittenForeignKeys.correctionFor(
            ownData,
            counterpartData,
            counterpartNodes,
            ref -> ref.getSyncId(whichNodes),
            "a record in " + this,
            fields);
    }

    @NotNull
    public LinkedHashMap<String, Object> getDatabaseMetrics() {
        // The sentinels are reset to zero in the fields themselves, not only in the returned map,
        // so they stay zero for later calls.
        if (postMessageMinNetworkTime == Integer.MAX_VALUE) {
            postMessageMinNetworkTime = 0;
        }
        if (postMessageMaxNetworkTime == Integer.MIN_VALUE) {
            postMessageMaxNetworkTime = 0;
        }
        if (minProcessingTime == Integer.MAX_VALUE) {
            minProcessingTime = 0;
        }
        if (maxProcessingTime == Integer.MIN_VALUE) {
            maxProcessingTime = 0;
        }
        final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // This cast requires the node's database to be a MirrorSyncDatabase; any other type throws
        // ClassCastException.
        result.put("syncStartId", ((MirrorSyncDatabase)getDatabase()).getUserInfo().syncStartId);
        result.put("tableName", tableConfig.getTableName());
        result.put("isHub", isHub());
        result.put("insertCount", insertCount);
        result.put("updateCount", updateCount);
        result.put("deleteCount", deleteCount);
        result.put("postMessageCount", postMessageCount);
        result.put("postMessageMinNetworkTime", postMessageMinNetworkTime);
        result.put("postMessageMaxNetworkTime", postMessageMaxNetworkTime);
        result.put("postMessageTotalNetworkTime", postMessageTotalNetworkTime);
        // Integer division truncates, so a total of 250 over 3 messages reports 83.
        result.put("postMessageAvgNetworkTime", postMessageTotalNetworkTime!= 0? postMessageTotalNetworkTime /postMessageCount : 0);
        result.put("totalBytesToDevice", totalBytesToDevice);
        result.put("totalBytesFromDevice", totalBytesFromDevice);
        result.put("minProcessingTime", minProcessingTime);
        result.put("maxProcessingTime", maxProcessingTime);
        result.put("totalProcessingTime", totalProcessingTime);
        result.put("totalProcessingCount", totalProcessingCount);
        // The count guard avoids division by zero when no processing time was recorded; the
        // average truncates like the network one.
        result.put("avgProcessingTime", totalProcessingCount != 0? totalProcessingTime / totalProcessingCount : 0);
        result.put("networkRetryCount", networkRetryCount);
        return result;
    }
    
    public void updateProcessingTime(int time) {
        // Each call records one sample, so totalProcessingCount matches the number of
        // updateProcessingTime calls.
        totalProcessingCount++;
        maxProcessingTime = Math.max(maxProcessingTime, time);
        minProcessingTime = Math.min(minProcessingTime, time);
        totalProcessingTime += time;
    }  
    
    public void updatePostMessageNetworkTime(int time) {
        postMessageCount++;
        postMessageMaxNetworkTime = Math.max(postMessageMaxNetworkTime, time);
        postMessageMinNetworkTime = Math.min(postMessageMinNetworkTime, time);
        postMessageTotalNetworkTime += time;
    }      
    
    public void incrementTotalBytesFromDevice(long bytesFromDevice) {
        totalBytesFromDevice += bytesFromDevice;
    }

    public void incrementTotalBytesToDevice(long bytesToDevice) {
        totalBytesToDevice += bytesToDevice;
    }  

    /**
     * Expects at least three entries in the order insert, update, delete; the values replace the
     * earlier counts rather than adding to them.
     */
    public void updateSyncCounts(int[] counts) {
        insertCount = counts[0];
        updateCount = counts[1];
        deleteCount = counts[2];
    }   
    
    public void setNetworkRetryCount(int count) {
        networkRetryCount = count;
    }
    @Override
    public int getFetchOverlapTime() {
        // The setting is in seconds and is returned in milliseconds, so the default 60 gives
        // 60000. A non-numeric value throws NumberFormatException.
        return Integer.parseInt(AppSettings.getSharedInstance().getProperty("sqlFetchOverlapTime", "60")) * 1000;
    }
    
    @Override
    @NotNull
    public Database getDatabase() {
        // The assert only takes effect when assertions are enabled; otherwise a null passes
        // through despite the annotation.
        final Database database = super.getDatabase();
        assert database != null;
        return database;
    }
    
    @Override
    public boolean isUUID() {
        return getTableConfig().isUUID();
    }

    public TableConfig getTableConfig() {
        return tableConfig;
    }

    public boolean hasBinaryColumns() {
        return hasBinaryColumns;
    }

    /** Explicitly free Blob objects in the data.
     *
     * @param data data to free
     */
    @Override
    public void free(@Nullable Object data) {
        // The Object[] cast only happens for tables with binary columns, so data of any type is
        // accepted for other tables.
        if (hasBinaryColumns()) {
            if (data != null) {
                final Object[] dataArray = (Object[])data;
                for (Object o : dataArray) {
                    if (o instanceof Blob) {
                        // A SerialBlob is not freed here.
                        if (!(o instanceof SerialBlob)) {
                            // A failing free is logged as a warning and the loop goes on to the
                            // remaining values in the row.
                            try {
                                ((Blob) o).free();
                            } catch (Throwable t) {
                                log.log(Level.WARNING, "Could not free BLOB " + o, t);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean supportsAlternateId() {
        return writebackIndex >= 0;
    }
    
    /** Extract alternate id for this object, if it exists.
     * @param data object to get alternate id one. It MUST be a data object from this node!
     * @param originNode ignored in this implementation
     * @return id value, or empty if not applicable.
     */
    @Override
    public Optional<String> alternateIdForObject(@NotNull Object data, @NotNull Node originNode) {
        // The data must be a row array in sync column order. Callers should check
        // supportsAlternateId first, since an index of -1 throws here. A non-null value is turned
        // into text with String.valueOf, so 42 becomes "42".
        final Object[] objects = (Object[])data;
        final Object datum = objects[writebackIndex];
        return datum == null ? Optional.empty() : Optional.of(String.valueOf(datum));
    }
}
