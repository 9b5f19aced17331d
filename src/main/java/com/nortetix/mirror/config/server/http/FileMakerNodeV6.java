/*
 * Presents one table of a FileMaker database, reached through the v6 HTTP client protocol, as a
 * mirror node. Almost every read and write goes to an HttpSyncHelperV6 that the constructor builds
 * once, using the table's data columns in sync order and the foreign keys ordered to match. The
 * node itself only picks batch sizes, names itself and decides emptiness. Table counts and the
 * conversation with the client belong to the owning FileMakerDatabaseV6, so close has nothing of
 * its own to release.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.mirror.config.server.AbstractMirrorNode;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteScanningNode;
import com.nortetix.sync.NodeHelper;
import com.nortetix.sync.NodeIdIterator;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WritebackMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * One table (layout) of a FileMaker database that syncs through the v6 client protocol. Its records are read and
 * written by commands to the client; deletions are found by scanning the client's primary keys.
 */
public class FileMakerNodeV6 extends AbstractMirrorNode implements DeleteScanningNode {
    private static final Logger log = Logger.getLogger(FileMakerNodeV6.class.getName());

    /**
     * Fixed at construction; the helper receives this same list, so getDataColumnsInSyncOrder
     * reports the same column order the helper syncs with.
     */
    private final ArrayList<ColumnInfo> dataColumnsInSyncOrder;
    private final HttpSyncHelperV6 helper;

    FileMakerNodeV6(@NotNull FileMakerDatabaseV6 db, MirrorConfig mainConfig, @NotNull TableConfig tableConfig) {
        // The main config decides whether this table is the hub, and toString later shows that
        // flag as Hub or Spoke.
        super(mainConfig, tableConfig, db, mainConfig.isHub(tableConfig));
        this.dataColumnsInSyncOrder = mainConfig.getDataColumnsInSyncOrder(tableConfig);
        // The foreign key array is ordered against the same column list, so the column list must
        // exist before the helper can be built.
        this.helper = new HttpSyncHelperV6(db, this, mainConfig, tableConfig, dataColumnsInSyncOrder,
            tableConfig.getOrderedForeignKeyArray(dataColumnsInSyncOrder));
    }

    @NotNull
    @Override
    public FileMakerDatabaseV6 getDatabase() {
        return (FileMakerDatabaseV6) super.getDatabase();
    }

    public ArrayList<ColumnInfo> getDataColumnsInSyncOrder() {
        return dataColumnsInSyncOrder;
    }

    @Override
    public SyncObjectStream getModificationsSince(long timeInMilliseconds, String nodeID, boolean includeEtag, boolean includeData, boolean applyFilter)
        throws DatabaseException, AbortException {
        // When checkIfQueryIsNeeded returns a stream, that stream is returned unchanged and no
        // query runs; only a null result leads to the full query. nodeID, includeEtag and
        // applyFilter are not used here.
        SyncObjectStream result = helper.checkIfQueryIsNeeded(timeInMilliseconds);
        if (result == null) {
            result = helper.getModificationsSince(timeInMilliseconds, includeData, 0);
        }
        return result;
    }

    @Override
    public void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> syncObjectsByNodeId, boolean requireData, boolean checkIsActive)
        throws DatabaseException, AbortException {
        // checkIsActive is dropped; only the map, keyed by node id, and requireData reach the
        // helper, which fills the map.
        helper.getSyncObjects(syncObjectsByNodeId, requireData);
    }

    @Override
    public NodeIdIterator getNodeIds() throws DatabaseException, AbortException {
        return new NodeHelper<>(this).getNodeIds();
    }

    @Override
    public int getMaxBatchInsertSize() {
        // Container data makes each record expensive for the client to download
        return hasBinaryColumns() ? 25 : Integer.parseInt(AppSettings.getSharedInstance().getProperty("fmClientBatchInsertSize", "500"));
    }

    @Override
    public int getMaxBatchUpdateSize() {
        // Follows the same rule as inserts: 25 when binary columns exist, otherwise the
        // fmClientBatchUpdateSize setting, which defaults to 500. A setting that is not an integer
        // makes Integer.parseInt throw NumberFormatException.
        return hasBinaryColumns() ? 25 : Integer.parseInt(AppSettings.getSharedInstance().getProperty("fmClientBatchUpdateSize", "500"));
    }

    @Override
    public int getMaxBatchDeleteSize() {
        return 1000;
    }

    @Override
    public int getMaxGetSyncObjectsSize() {
        // Set to 100 with binary columns and 1000 otherwise; unlike the insert and update batch
        // sizes, this limit cannot be changed through settings.
        return hasBinaryColumns() ? 100 : 1000;
    }

    @Override
    public void insert(@NotNull List<WriteOperation> records, @NotNull OperationCallback callback, boolean skipWritebackValue) throws AbortException {
        helper.insert(records, callback, skipWritebackValue);
    }

    @Override
    public void update(@NotNull List<WriteOperation> records, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException {
        helper.update(records, writebackMode, callback);
    }

    @Override
    public void delete(@NotNull List<DeleteOperation> operations, @NotNull OperationCallback callback) throws AbortException {
        helper.delete(operations, callback);
    }

    @Override
    public void deleteAll() throws AbortException {
        helper.deleteAll();
    }

    @Override
    public String getDataDescription(@NotNull Object data) {
        return helper.getDataDescription(data);
    }

    @Override
    public String hashForDataObject(@NotNull Object data, boolean fromThisNode, String sourceNodeId, boolean logStringValues) {
        return helper.hashForDataObject(data, fromThisNode, sourceNodeId, logStringValues);
    }

    /**
     * Uses the counts the client gave for this sync run if there are any, otherwise asks the client.
     */
    @Override
    public boolean isEmpty() {
        // Counts are looked up by this node's table name. A missing entry or a null total falls
        // through to the query below.
        TableCounts counts = getDatabase().getTableCounts(getName());
        if (counts != null && counts.getAllObjectCount() != null) {
            return counts.getAllObjectCount() == 0;
        }
        try {
            // The query starts from -1 and asks for no data. When the stream reports no total,
            // emptiness depends on whether it yields anything, so a null count and no next element
            // gives true.
            SyncObjectStream stream = helper.getModificationsSince(-1L, false, 1);
            Long count = stream.getAllObjectCount();
            return count == null ? !stream.hasNext() : count == 0;
        } catch (Exception e) {
            // Any failure answers false, so a table that cannot be checked is never handled as
            // empty.
            log.log(Level.WARNING, "Could not find out whether " + this + " is empty; will treat it as not empty", e);
            return false;
        }
    }

    @NotNull
    @Override
    public String getName() {
        return getTableConfig().getTableName();
    }

    @Override
    public void close() {
        // The conversation belongs to the database
    }

    @Override
    public String toString() {
        // For example, a spoke node for table "Orders" in a database whose name() is "Sales"
        // prints as "Spoke node Sales/Orders".
        return (isHub() ? "Hub" : "Spoke") + " node " + getDatabase().name() + "/" + getName();
    }
}
