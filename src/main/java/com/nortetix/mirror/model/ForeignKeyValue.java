package com.nortetix.mirror.model;

import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlSyncJoin;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.NodeGroup;
import com.nortetix.sync.NodeReference;
import com.nortetix.sync.SyncState;
import com.nortetix.sync.WriteOperation;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * A foreign key value, together with its key info and the node whose database holds it
 */
public class ForeignKeyValue
{
    private static final Logger log = Logger.getLogger( ForeignKeyValue.class.getName());

    /**
     * A unique marker value that we use to flag that a value shouldn't be written
     */
    public final static String FIELD_WRITE_SKIP_MARKER = "~~MIRRORSYNC-SKIP-WRITE~~";

    /**
     *
     * @param value Value to check
     * @return True if the string is our SKIP_WRITE marker; false if not
     */
   public static boolean isSkipWriteMarker( @Nullable Object value)
    {
        return FIELD_WRITE_SKIP_MARKER.equals( value );
    }

    /**
     * The value of the foreign key, in the source database
     */
    private final String value;
    /**
     * ForeignKeyInfo conveys what table/column the value is written to in the source database, and what this node's
     * key corresponds to in the destination database
     */
    private final ForeignKeyInfo key;

    /**
     * The hub or spoke node whose database contains this key
     */
    private final Node sourceNode;

    /**
     * syncId of the related record, or -1 if it has not been found yet
     */
    private long syncId = -1;

    public ForeignKeyValue( String value, ForeignKeyInfo key, Node sourceNode )
    {
        this.value = value;
        this.key = key;
        this.sourceNode = sourceNode;
    }

    public Object getValue()
    {
        return value;
    }

    public ForeignKeyInfo getKey()
    {
        return key;
    }

    public Node getSourceNode()
    {
        return sourceNode;
    }

    /**
     *
     * @param whichNodes NodeConfiguration for this value's dependent nodes. Can be null if syncId has already been obtained
     * @return SyncId of the record that this ForeignKeyValue corresponds to, on the hub node.
     */
    public long getSyncId( @Nullable NodeConfiguration whichNodes )
    {
        // syncId is looked up only once. A found value is cached, so later calls need no
        // NodeConfiguration. A null value is never looked up and returns -1. A failed lookup
        // leaves -1, so the next call searches again.
        if( syncId == -1 && value != null )
        {
            if( whichNodes == null )
            {
                throw new IllegalStateException( "syncId has not been calculated yet, need a non-null NodeConfiguration" );
            }

            // The search always starts from a hub node: either the source node itself, or the hub
            // of the source node's group.
            boolean isSourceFromHub = whichNodes.isHubNode( sourceNode );
            Node hubNode;
            if( isSourceFromHub )
            {
                hubNode = sourceNode;
            }
            else
            {
                hubNode = whichNodes.getNodeGroupForNode( sourceNode ).getHubNode();
            }

            // The related group is chosen by the table the foreign key points to, taken from the
            // same side (hub or spoke) as the source.
            NodeGroup relatedGroup = whichNodes.getNodeGroupForNodeNamed( key.getToTable(), isSourceFromHub );

            HsqlSyncJoin targetJoin = null;
            Collection<HsqlSyncJoin> dependencies = whichNodes.getDirectParentJoins( hubNode );

            // The first parent join whose hub node is the same instance as the related group's hub
            // node is used.
            for(HsqlSyncJoin dependency : dependencies)
            {
                if( relatedGroup.getHubNode() == dependency.getHubNodeRef().getNode()  )
                {
                    targetJoin = dependency;
                    break;
                }
            }

            if( targetJoin == null )
            {
                throw new IllegalArgumentException( "Node " + hubNode + " does not depend on anything in group " + relatedGroup );
            }

            // Deleted related records are included, so a key to a deleted parent still gets a
            // syncId.
            SyncState syncState = targetJoin.getOtherSyncState( value, isSourceFromHub, HsqlSyncJoin.SyncStateFilter.IncludeDeleted );
            if( syncState != null )
            {
                this.syncId = syncState.getSyncId();
            }
        }
        return syncId;
    }

    @Override
    public String toString() {
        return "( fkValue " + value + " / syncId " + syncId + " " + key + " in " + sourceNode + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ForeignKeyValue other = (ForeignKeyValue) o;
        
        // When both sides have a syncId, only the syncIds are compared. Otherwise value, key and
        // source node name are compared. syncId is filled in later by getSyncId or translateTo, so
        // the result for the same pair can change over time.
        if (syncId != -1 && ( (ForeignKeyValue) o ).syncId != -1) {
            return syncId == ((ForeignKeyValue) o).syncId;
        }

        return Objects.equals( value, other.value ) && Objects.equals( this.key, other.key )
                && Objects.equals( this.sourceNode.getName(), other.sourceNode.getName() );

    }

    @Override
    public int hashCode()
    {
        // Values that are equal by syncId may differ in value, key and source node, and syncId is
        // filled in later, so no field can feed the hash without breaking the equals contract.
        return 0;
    }

    // ***************************************************************************************************
    public static class ForeignKeyLookupResult
    {
        /**
         * When didFindResult is true and lookupValue is null, the source key was null or empty and
         * null should be written. When didFindResult is false, the lookup failed.
         */
        public final boolean didFindResult;
        public final String lookupValue;
        public final ForeignKeyInfo destinationForeignKeyInfo;

        ForeignKeyLookupResult( boolean didFindResult, String lookupValue, ForeignKeyInfo newFKInfoForDest )
        {
            this.didFindResult = didFindResult;
            this.lookupValue = lookupValue;
            this.destinationForeignKeyInfo = newFKInfoForDest;
        }
    }

    /**
     *
     * @param fkLookupResult ForeignKeyLookupResult of the lookup
     * @param skippingFieldsAllowed Whether a failed lookup may skip writing the field
     * @return what should be written to a field: Engine.SKIP_FIELD_WRITE if skipping fields is allowed, and the lookup failed.
     * Otherwise lookupValue, which is null if the lookup failed
     */
    public static Object valueToWrite( ForeignKeyLookupResult fkLookupResult, boolean skippingFieldsAllowed )
    {
        // The field is skipped only when both conditions hold. Otherwise a failed lookup yields a
        // null lookupValue, which is written as null.
        if( !fkLookupResult.didFindResult && skippingFieldsAllowed )
        {
            return Engine.SKIP_FIELD_WRITE;
        }

        return fkLookupResult.lookupValue;
    }

    private static String describeRetryState( WriteOperation writeOperation )
    {
        // A retry counts as armed when the write operation has recorded a missing relationship.
        return writeOperation.getMissingRelationship() != null
                ? " [retry armed]"
                : " [NO RETRY ARMED - foreign key not written]";
    }

    /**
     *
     * @param mirrorConfig   Configuration for the MirrorSync engine
     * @param writeOperation Operation that has the foreign key value
     * @return ForeignKeyLookupResult containing the result of the lookup
     */
    @NotNull
    public ForeignKeyLookupResult translateTo( MirrorConfig mirrorConfig, WriteOperation writeOperation )
    {
        // Passing false means a skip-write marker in the value is treated like any other key
        // value.
        return translateTo( mirrorConfig, writeOperation, false );
    }

    /**
     *
     * @param mirrorConfig   Configuration for the MirrorSync engine
     * @param writeOperation Operation that has the foreign key value
     * @return When possible, a ForeignKeyLookupResult holding the destination value. Could be a primary key in the source that matches a primary key in the destination, or a uuid if the primary key is a uuid
     */
    @NotNull
    public ForeignKeyLookupResult translateTo( MirrorConfig mirrorConfig, WriteOperation writeOperation, boolean canLeaveFieldAlone )
    {
        NodeReference targetNodeRef = writeOperation.getTargetNode();
        NodeReference sourceNodeRef = null;

        // The source node is matched by instance, not by name. If none of the event's source nodes
        // is this key's node, an exception is thrown.
        for( NodeReference nodeReference : writeOperation.getSyncEvent().getSourceNodes() )
        {
            if( this.sourceNode == nodeReference.getNode() )
            {
                sourceNodeRef = nodeReference;
                break;
            }
        }

        if( sourceNodeRef == null )
        {
            throw new IllegalStateException(
                    "SyncEvent for operation does not match source node for foreign key. " + "SyncObject: " + writeOperation.getSyncEvent() + " / Foreign key source node: " + sourceNode );
        }

        ForeignKeyInfo destinationForeignKeyInfo;
        // When source and target are on the same side (hub to hub, or spoke to spoke), the key
        // info is used unchanged. Only a hub-to-spoke or spoke-to-hub write needs the key
        // translated between table configurations.
        if( (targetNodeRef.isHub() && sourceNodeRef.isHub()) || (!targetNodeRef.isHub() && !sourceNodeRef.isHub()) )
        {
            destinationForeignKeyInfo = getKey();
        }
        else
        {
            String targetNodeName = targetNodeRef.getNode().getName();
            String sourceNodeName = this.sourceNode.getName();

            TableConfig sourceTable;
            TableConfig destTable;
            boolean isForeignKeyFromHub;
            if( targetNodeRef.isHub() )
            {
                // Table configurations are looked up by the node names of the source and the
                // target.
                sourceTable = mirrorConfig.getSpokeTableWithName( sourceNodeName );
                destTable = mirrorConfig.getHubTableWithName( targetNodeName );
                isForeignKeyFromHub = false;
            }
            else
            {
                sourceTable = mirrorConfig.getHubTableWithName( sourceNodeName );
                destTable = mirrorConfig.getSpokeTableWithName( targetNodeName );
                isForeignKeyFromHub = true;
            }

            try
            {
                destinationForeignKeyInfo = mirrorConfig.translateForeignKeyInfo( sourceTable, destTable, this.getKey(), isForeignKeyFromHub );
            }
            catch(IllegalArgumentException e)
            {
                log.info( "ForeignKeyValue could not be translated: " + this + "\nFk Info: " + this.getKey() + "\ntargetNodeRef: " + targetNodeRef + " (hub: " + targetNodeRef.isHub() + ")"
                                + "\nfirst source node ref: " + sourceNodeRef + "(hub: " + sourceNodeRef.isHub() + ")" );
                // The failure is logged with both node references for context, then rethrown to
                // the caller.
                throw e;
            }
        }

        // The skip-write marker is not real data. When the caller may leave the field alone, report a failed
        // lookup instead of handing the marker on as a value to write.
        if( canLeaveFieldAlone && isSkipWriteMarker( this.value ) )
        {
            log.log( Level.WARNING, "Foreign key in field '" + ( key == null ? "<no foreign key info>" : key.getFromColumn() )
                    + "' of '" + this.sourceNode + "' for source primary key '" + writeOperation.getSourceNodeId() + "' / syncId " + this.syncId
                    + " holds MirrorSync's skip-write marker rather than a key, so the field was never given a real value. It is not data and will not be written to " + writeOperation.getTargetNode() + "." );
            return new ForeignKeyLookupResult( false, null, destinationForeignKeyInfo );
        }

        // A null or empty key counts as found, with a null value, so the destination field is set
        // to null rather than skipped.
        if( this.value == null || "".equals( this.value ) )
        {
            return new ForeignKeyLookupResult( true, null, destinationForeignKeyInfo );
        }
        
        // Without key info there is nothing to resolve, so the raw value is passed on.
        if( key == null )
        {
            return new ForeignKeyLookupResult( true, value, destinationForeignKeyInfo );
        }

        boolean isValueFromHub = writeOperation.getNodeConfiguration().isHubNode( this.sourceNode );
        // The table list comes from the source node's side, because key.getToTable() names a table
        // in the source database.
        List<TableConfig> sourceTables = isValueFromHub ? mirrorConfig.getHubTables() : mirrorConfig.getSpokeTables();

        for( TableConfig potentialFkDestTable : sourceTables )
        {
            if( key.getToTable() != null && key.getToTable().equals( potentialFkDestTable.getTableName() ) )
            {
                TableConfig fkDestTable = potentialFkDestTable;
                // UUID keys are passed through as they are, with no syncId lookup.
                if( fkDestTable.isUUID() )
                {
                    return new ForeignKeyLookupResult( true, value, destinationForeignKeyInfo );
                }

                // For a spoke value, the parent join is found through the hub group name of the
                // referenced table.
                String fkDestHubTableName = isValueFromHub ? fkDestTable.getTableName() : mirrorConfig.getGroupNameForTable( fkDestTable.getTableName(), false );

                SyncState syncState;
                
                // With a known syncId, the related record is found on the destination side by that
                // syncId. Otherwise it is found by the source key value, and the syncId found is
                // cached for later calls.
                if( syncId >= 0)
                {
                    boolean isDestHub = targetNodeRef.isHub();
                    HsqlSyncJoin parentTableSyncJoin = writeOperation.getParentTableSyncJoin( fkDestHubTableName );
                    try
                    {
                        syncState = parentTableSyncJoin.getSyncStateForSyncId( syncId, isDestHub, HsqlSyncJoin.SyncStateFilter.IncludeDeleted );
                    }
                    catch(IllegalStateException e)
                    {
                        log.log(Level.WARNING, "The related record for foreign key " + destinationForeignKeyInfo + " with syncId " + syncId + " existed in the syncJoin, but there was a problem creating a SyncState for it: " + e + describeRetryState( writeOperation ));
                        return new ForeignKeyLookupResult( false, null, destinationForeignKeyInfo );
                    }

                    // After this warning, a null syncState still reaches the failure return below.
                    if( syncState == null )
                    {
                        log.log( Level.WARNING, "syncId " + syncId + " does not seem to exist in the " + (
                                isDestHub ? "hub" : "spoke" ) + " database, even including deleted records. parentTableSyncJoin: " + parentTableSyncJoin );
                    }
                }
                else
                {
                    try
                    {
                        syncState = writeOperation.getParentTargetState( fkDestHubTableName, this.sourceNode, value, HsqlSyncJoin.SyncStateFilter.IncludeDeleted );
                    }
                    catch(IllegalStateException e)
                    {
                        log.log(Level.WARNING, "The related record for foreign key " + destinationForeignKeyInfo + " existed in the syncJoin, but there was a problem creating a SyncState for it: " + e + describeRetryState( writeOperation ));
                        return new ForeignKeyLookupResult( false, null, destinationForeignKeyInfo );
                    }
                    
                    if( syncState != null )
                    {
                        syncId = syncState.getSyncId();
                    }
                }

                if( syncState == null )
                {
                    log.log( Level.WARNING, "Foreign key value '" + this.value + "' in field '" + key.getFromColumn()
                            + "' from table '" + this.sourceNode + "' for source primary key '" + writeOperation.getSourceNodeId() + "' / syncId " + this.syncId
                            + " does not match any destination primary key in '" + fkDestTable.getTableName() + "' writing to "
                            + targetNodeRef + describeRetryState( writeOperation ) );

                        return new ForeignKeyLookupResult( false, null, destinationForeignKeyInfo );
                }

                // On success, the node id of the related record in the target database becomes the
                // value to write.
                return new ForeignKeyLookupResult( true, syncState.getNodeId(), destinationForeignKeyInfo );

                
            }
        }

        // This is reached when no table configuration matches key.getToTable(), including when
        // key.getToTable() is null.
        throw new IllegalStateException( "Could not find a configuration for the foreign key table named " + key.getToTable() + "; list of configurations: " + mirrorConfig.getHubTables() );
    }
}
