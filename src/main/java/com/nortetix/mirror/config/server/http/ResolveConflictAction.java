/*
 * Applies conflict resolutions submitted from a form to a client's pending conflicts.
 * processFormSubmission parses a JSON map from sync id to ResolvedConflict, drops the entries the
 * submitter may not decide, and hands the rest to the client. Each ResolvedConflict later sets a
 * conflict's winner in resolve. It either picks one side's event by winningClientId or builds
 * merged data from per-column ResolvedField choices. 'L' or 'db0' names the non-hub event, 'R' or
 * 'hub' names the hub event, and 'E' marks an entered value.
 */
package com.nortetix.mirror.config.server.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.nortetix.mirror.config.server.AbstractMirrorNode;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.sync.Conflict;
import com.nortetix.sync.ConflictElement;
import com.nortetix.sync.NodeReference;
import com.nortetix.sync.SyncChangeEvent;
import com.nortetix.sync.SyncEvent;
import com.nortetix.sync.SyncObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResolveConflictAction {

    private static final Logger log = Logger.getLogger(ResolveConflictAction.class.getName());

    /**
     * Set on every submission and read only within that submission.
     */
    private boolean adminTokenMatches;

    public void processFormSubmission(TransientClientData client, String data, String adminToken) {
        // A null or empty token never matches, even when the client's token is also empty.
        this.adminTokenMatches = adminToken != null && !adminToken.isEmpty() && adminToken.equals(client.getAdminToken());

        Map<Long, ResolvedConflict> resolvedBySyncId;
        try {
            // JSON object keys are read as Long sync ids; malformed JSON is rethrown unchecked.
            resolvedBySyncId = MirrorConfig.jsonConfigMapper.readValue(data, new TypeReference<Map<Long, ResolvedConflict>>() {});
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        if (!this.adminTokenMatches && resolvedBySyncId != null) {
            // Conflicts of tables resolved by an administrator take only the administrator's choices
            Map<Long, Conflict> conflicts = client.getConflictsBySyncId();
            // removeIf on the key set removes entries from the map itself. Sync ids the client
            // does not know are kept.
            resolvedBySyncId.keySet().removeIf(syncId -> conflicts.containsKey(syncId) && isForAdministrator(conflicts.get(syncId)));
        }

        client.setManualResolutions(resolvedBySyncId);
    }

    /**
     * The first hub reference backed by an AbstractMirrorNode decides, by whether its table's
     * conflict strategy is EmailAdministrator. If there is no such hub, the result is false.
     */
    private static boolean isForAdministrator(Conflict conflict) {
        for (NodeReference nodeReference : conflict.getNodes()) {
            if (nodeReference.isHub() && nodeReference.getNode() instanceof AbstractMirrorNode hubNode) {
                return hubNode.getTableConfig().getConflictStrategy() == ConflictStrategy.EmailAdministrator;
            }
        }
        return false;
    }

    public static final class ResolvedConflict {
        /**
         * Null, empty or 'E' means the result is merged from resolvedFields; any other value names
         * the winning side.
         */
        public String winningClientId;

        /**
         * One entry per column, in data-array order; the list may be shorter than the data.
         */
        public List<ResolvedField> resolvedFields;

        public void resolve(TransientClientData client, Conflict conflict) throws IOException, SQLException {
            if (this.winningClientId == null || this.winningClientId.isEmpty() || "E".equals(this.winningClientId)) {
                // if there is no winning clientId, then that means that the person used the GUI
                // to generate new data for this event. so they've got resolvedFields[] showing the
                // winning values for each field

                SyncObject merged = mergedSyncObject(client, conflict);

                // The winner takes its sync id and sync run from the first conflicting element,
                // even when that element is not the change event that supplies the default data.
                SyncEvent event0 = conflict.getConflictingElements().get(0).getSyncEvent();

                SyncChangeEvent winner = new SyncChangeEvent(conflict.getNodes(), event0.getSyncId(), merged.getData(), event0.getSyncRun(), false);
                conflict.setWinner(winner);

            } else {
                SyncEvent winningEvent = getSyncEventWithClientId(client, conflict, winningClientId);
                conflict.setWinner(winningEvent);
                log.log(Level.FINE, "Resolved " + conflict + " using " + winningEvent);
            }
        }

        public SyncObject mergedSyncObject(TransientClientData client, Conflict conflict) {
            // Only null or 'E' is accepted here.
            if (this.winningClientId != null && !"E".equals(this.winningClientId)) {
                throw new IllegalStateException("This method can only be called on ResolvedConflict when winningClientId == null");
            }
            // the first SyncChangeEvent in the conflict supplies the default data, skipping deletes
            SyncChangeEvent event0 = null;
            for (ConflictElement conflictElement : conflict.getConflictingElements()) {
                if (conflictElement.getSyncEvent() instanceof SyncChangeEvent) {
                    event0 = (SyncChangeEvent) conflictElement.getSyncEvent();
                    break;
                }
            }
            if (event0 == null) {
                throw new IllegalArgumentException("No SyncChangeEvent found in conflict list " + conflict.getConflictingElements());
            }
            // The data must be an Object[]; its length sets the width of the merged record.
            Object[] defaultData = (Object[]) event0.getSyncObject().getData();

            Object[] data = new Object[defaultData.length];
            long modTime = System.currentTimeMillis();
            // resolvedFields may be shorter than the data; missing entries take the default data
            int arrayLengthToUse = data.length;

            for (int i = 0; i < arrayLengthToUse; i++) {
                // With 5 columns and 3 resolved fields, columns 3 and 4 take the default data.
                ResolvedField eachResolvedField = resolvedFields.size() > i ? resolvedFields.get(i) : null;
                if (eachResolvedField == null) {
                    data[i] = defaultData[i];
                } else if ("E".equals(eachResolvedField.dir)) {
                    // An entered value is stored as the submitted string.
                    data[i] = eachResolvedField.value;
                } else {
                    // Any other dir copies the same column from the chosen side, which must be a
                    // SyncChangeEvent.
                    SyncChangeEvent whichSide = (SyncChangeEvent) getSyncEventWithClientId(client, conflict, eachResolvedField.dir);
                    data[i] = ((Object[]) whichSide.getSyncObject().getData())[i];
                }
            }

            log.log(Level.INFO, "Merged " + this + " for " + conflict + " into " + Arrays.asList(data));

            // The merged object gets the current time as its mod time and keeps the default
            // event's node id, etag and insert order.
            return new SyncObject(data, modTime, -1, event0.getSyncObject().getNodeID(), event0.getSyncObjectEtag(), -1, event0.getSyncObject().getInsertOrder());
        }

        private static final String L = "L", R = "R", db0 = "db0", hub = "hub";

        private SyncEvent getSyncEventWithClientId(TransientClientData client, Conflict conflict, String db) {
            // A dir that matches neither pair leaves both flags false, so no element matches and
            // the method throws.
            boolean leftSide = L.equals(db) || db0.equals(db);
            boolean rightSide = R.equals(db) || hub.equals(db);

            for (ConflictElement conflictElement : conflict.getConflictingElements()) {
                SyncEvent eachEvent = conflictElement.getSyncEvent();
                // Hub status comes only from the event's first source node.
                boolean isHub = eachEvent.getSourceNodes().get(0).isHub();

                if ((rightSide && isHub) || (leftSide && !isHub)) {
                    return eachEvent;
                }
            }
            throw new IllegalArgumentException("Unable to locate SyncChangeEvent for dir '" + db + "' in " + conflict);
        }

        @Override
        public String toString() {
            return "ResolvedConflict{" +
                    "winningClientId='" + this.winningClientId + '\'' +
                    ", resolvedFields=" + this.resolvedFields +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ResolvedConflict that = (ResolvedConflict) o;

            if (!Objects.equals(winningClientId, that.winningClientId))
                return false;
            return Objects.equals(resolvedFields, that.resolvedFields);
        }

        @Override
        public int hashCode() {
            return Objects.hash(winningClientId, resolvedFields);
        }
    }

    public static final class ResolvedField {
        public String dir;
        public String value;

        /**
         * Lets Jackson build the object from JSON, which skips the check in the other constructor.
         */
        public ResolvedField() {
        }

        public ResolvedField(String dir, String value) {
            this.dir = dir;
            // A null value is allowed with any dir; a non-null value only with 'E'.
            if ((value != null) && !"E".equals(dir)) throw new IllegalArgumentException("custom values can only be specified for dir of 'E'");
            this.value = value;
        }

        @Override
        public String toString() {
            return "ResolvedField{" +
                    "dir='" + dir + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ResolvedField that = (ResolvedField) o;

            if (!Objects.equals(dir, that.dir)) return false;
            return Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dir, value);
        }
    }

}
