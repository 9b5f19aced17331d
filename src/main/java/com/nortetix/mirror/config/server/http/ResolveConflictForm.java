package com.nortetix.mirror.config.server.http;

import com.google.common.collect.ImmutableMap;
import com.google.common.html.HtmlEscapers;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.nortetix.database.BlobAndMetaData2;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.config.server.AuditLog;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.ForeignKeyValue;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Conflict;
import com.nortetix.sync.ConflictElement;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.NodeReference;
import com.nortetix.sync.SyncChangeEvent;
import com.nortetix.sync.SyncDeleteEvent;
import com.nortetix.sync.SyncEvent;
import com.nortetix.sync.SyncObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class ResolveConflictForm {
  private static final Logger log = Logger.getLogger(ResolveConflictForm.class.getName());

  private final static ResourceBundle resourceBundle;

  static {
    resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");
  }

  /**
   * Generates the HTML page that the user will see to resolve client
   * conflicts. The conflict data, the localized strings and the database id
   * are substituted into the conflicts.html template.
   */

  public String generateResolveConflictsHtml(MirrorConfig config, String databaseId,
                                             TransientClientData client, @Nullable AuditLog auditLog,
                                             boolean adminTokenMatches) throws IOException {
    Map<String, Object> payload = payload(config, client, auditLog, adminTokenMatches);
    InputStream inStream = SyncServletV6.class.getResourceAsStream("conflicts.html");
    String template = IOUtils.inputStreamAsString(inStream, StandardCharsets.UTF_8);
    IOUtils.closeQuietly(inStream);
    final File testFile = new File("/Users/jdoe/Projects/MirrorSync/v2/ConfigServer/src/com/nortetix/mirror/config/server/http/conflicts.html");
    // Only with the com.nortetix.devmode system property set and the file present is the packaged
    // template replaced; a read failure keeps the packaged one.
    if (Boolean.getBoolean("com.nortetix.devmode") && testFile.exists()) {
      try {
        // Somewhat lame, but for development mode this isn't a big deal
        template = IOUtils.fileAsString(testFile, "UTF-8");
      } catch (IOException e) {
        // Okay to ignore, as we have a fallback
      }
    }
    Map<String, String> bundle = createBundle();
    // The quoted placeholder is replaced together with its quotes, so the template can hold a
    // valid string literal that becomes a JSON object. BlobAndMetaData2 values are written as
    // their toString() text.
    template = template.replace("\"$CONFLICT_NODES$\"", new GsonBuilder().registerTypeHierarchyAdapter(BlobAndMetaData2.class, new ToStringSerializer()).create().toJson(payload));
    template = template.replace("\"$BUNDLE$\"", new Gson().toJson(bundle));
    // This placeholder is unquoted and lands in HTML, so the id is HTML-escaped rather than
    // JSON-encoded.
    template = template.replace("$CLIENT_ID$", HtmlEscapers.htmlEscaper().escape(databaseId));

    return template;
  }

  private Map<String, String> createBundle() {
    HashMap<String, String> result = new HashMap<String, String>(100);
    _addBundleKey(result, "overview");
    _addBundleKey(result, "manualResolution");
    _addBundleKey(result, "finishedHtml");
    _addBundleKey(result, "edit");
    _addBundleKey(result, "cancel");
    _addBundleKey(result, "saveChanges");
    _addBundleKey(result, "differencesBetweenValues");
    _addBundleKey(result, "close");
    _addBundleKey(result, "clickFinished");
    _addBundleKey(result, "mirrorSyncConflictResolution");
    _addBundleKey(result, "leadInstructions");
    _addBundleKey(result, "bulkResolution");
    _addBundleKey(result, "use0forAllChanges");
    _addBundleKey(result, "useNewestForAllChanges");
    _addBundleKey(result, "finished");
    _addBundleKey(result, "fieldsAffected");
    _addBundleKey(result, "resolvedUsing");
    _addBundleKey(result, "editedValue");
    _addBundleKey(result, "conflictNodeHeader");
    _addBundleKey(result, "previous");
    _addBundleKey(result, "next");
    _addBundleKey(result, "manualResolutionTableHeader");
    _addBundleKey(result, "lastModified");
    _addBundleKey(result, "compare");
    _addBundleKey(result, "resolveTooltipLeft");
    _addBundleKey(result, "resolveTooltipRight");
    _addBundleKey(result, "resolveTooltipEdit");
    _addBundleKey(result, "viewDifferences");
    _addBundleKey(result, "resolveThisConflict");
    _addBundleKey(result, "resolveAllConflicts");

    return result;
  }

  private void _addBundleKey(HashMap<String, String> bundle, @NonNls String key) {
    @NonNls String bundleKey = "conflict.resolution." + key;
    // The page looks strings up by the short key, while the bundle stores them under the
    // "conflict.resolution." prefix. A missing key makes getString throw and fails the whole page.
    bundle.put(key, resourceBundle.getString(bundleKey));
  }

  /**
   * Converts from a Java object model to the JSON model we need. Conflicts
   * are grouped by table, and each conflict holds one list of values per
   * source node ("db0" or "hub"), plus the audit values:
   * <p/>
   * <code>
   * conflicts: [
   * { syncId:"1", events:{"db0":[value1, value2, ..., modifiedOn], "hub":[value1, value2, ..., modifiedOn], "audit":[...]}}
   * ]
   * </code>
   *
   * @param config   information about the configuration which we are working with
   * @param clientData the transient client request data we are resolving conflicts for
   * @param auditLog an optional audit log to show
   * @param adminTokenMatches Admin token matches
   * @return A payload object for the UI
   */
  Map<String, Object> payload(MirrorConfig config, TransientClientData clientData,
                              @Nullable AuditLog auditLog, boolean adminTokenMatches) {
    Map<String, ConflictNode> nodes = new LinkedHashMap<>();
    SortedSet<String> inaccessibleTables = new TreeSet<>();
    String spokeNodeDescription = null;
    for (Conflict eachConflict : clientData.getConflicts()) {
      GsonConflict gsonConflict = new GsonConflict(eachConflict.getSyncId());


      String tableName = tableNameFor(clientData.getNodeConfiguration(), eachConflict);
      TableConfig hubConfig = config.getHubTableWithName(tableName);
      // Tables resolved by email to an administrator are hidden from non-admins and only listed by
      // name, sorted, so the page can tell the user they exist.
      if (hubConfig.getConflictStrategy().equals(ConflictStrategy.EmailAdministrator) && !adminTokenMatches) {
        inaccessibleTables.add(tableName);
        log.log(Level.INFO, "Omitting " + eachConflict + ", as this table must be resolved by an admin");
        // Don't display this conflict to the user, as they aren't allowed to resolve it
        continue;
      }

      ConflictNode conflictNode = fetchOrCreateConflictNode(tableName, config, nodes, eachConflict);
      List<Object[]> nodeData = new ArrayList<>(2);
      eachConflict.getWinner();
      for (ConflictElement conflictElement : eachConflict.getConflictingElements()) {
        SyncEvent event = conflictElement.getSyncEvent();
        List<Object> values = new ArrayList<>();
        for (NodeReference nodeReference : conflictElement.getSyncEvent().getSourceNodes()) {
          // The first non-hub source node seen across all conflicts names the spoke. It is used
          // only in server-to-server mode and stays null if no such node appears.
          if (spokeNodeDescription == null && !nodeReference.isHub()) {
            spokeNodeDescription = nodeReference.getNode().getDatabase().getDescription();
          }
        }
        // A delete still yields one entry per column plus a final timestamp, so the page can read
        // the last entry as the modification time for every event type.
        if (event instanceof SyncDeleteEvent) {
          for (ColumnInfo eachColumnName : conflictNode.columns) {
            values.add("[deleted]");
          }
          values.add(((SyncDeleteEvent) event).getWhenDeleted());
        } else if (event instanceof SyncChangeEvent) {
          SyncChangeEvent change = (SyncChangeEvent) event;
          SyncObject syncObject = change.getSyncObject();
          Object[] data = (Object[]) syncObject.getData();
          if (data == null) {
            log.log(Level.WARNING, "getData() returned null for " + syncObject + " in " + event);
            for (ColumnInfo eachColumnName : conflictNode.columns) {
              values.add("[Unreadable]");
            }
          } else {
            // nodeData keeps the raw row with ForeignKeyValue objects still in it, because
            // auditValuesForPage needs their syncIds; only the displayed values list is unwrapped
            // below.
            nodeData.add(data);
            values.addAll(Arrays.asList(data));
            ListIterator<Object> iterator = values.listIterator();
            while(iterator.hasNext()) {
              Object next = iterator.next();
              if (next instanceof ForeignKeyValue) {
                ForeignKeyValue fk = (ForeignKeyValue) next;
                Object realValue = fk.getValue();
                iterator.set(realValue);
              }
            }
          }
          values.add(conflictElement.getModificationTimestamp());
        }

        // The key is "db0" or "hub". If two elements come from the same side, the later one
        // overwrites the earlier.
        gsonConflict.events.put(dbFor(clientData, event), values);
      }
      if (auditLog == null) {
        gsonConflict.events.put("audit", Collections.emptyList());
      } else {
        // A missing audit log or any failure reading it yields an empty audit list, so one bad
        // snapshot does not stop the page from rendering.
        try {
          List<String> columnNames = conflictNode.columns.stream().map(ColumnInfo::getName).toList();
          List<Object> snapshot = auditLog.snapshotAtLastSyncFor(conflictNode.name, columnNames,
                  eachConflict.getSyncId(), eachConflict.getNodes().get(0).getSyncJoin().getJoinId());
          gsonConflict.events.put("audit", auditValuesForPage(snapshot, nodeData, hubConfig.getOrderedForeignKeyArray(conflictNode.columns),
                  clientData.getNodeConfiguration()));
        } catch (Exception e) {
          log.log(Level.WARNING, "Unable to determine current values from audit log for " + eachConflict, e);
          gsonConflict.events.put("audit", Collections.emptyList());
        }
      }
      conflictNode.addConflict(gsonConflict);
    }
    Map<String, Map<String, String>> dbInfo = new HashMap<>();
    final boolean serverToServer = config.isServerToServer();
    String db0String;
    String hubString;
    // Client-to-server pages use localized generic labels; server-to-server pages name both
    // databases by their descriptions.
    if (!serverToServer) {
      db0String = resourceBundle.getString("conflicts.my.copy");
      hubString = resourceBundle.getString("conflicts.server");
    } else {
      db0String = spokeNodeDescription != null ? spokeNodeDescription : resourceBundle.getString("conflicts.my.copy");
      hubString = config.getHubDatabaseProperties().getDescription();
    }
    dbInfo.put("db0", new ImmutableMap.Builder<String, String>()
            .put("name", db0String)
            .build());
    dbInfo.put("hub", new ImmutableMap.Builder<String, String>()
            .put("name", hubString)
            .build());
    dbInfo.put("audit", new ImmutableMap.Builder<String, String>()
            .put("name", resourceBundle.getString("conflicts.lastNonConflictingVersion"))
            .build());
    return new ImmutableMap.Builder<String, Object>()
            .put("conflictNodes", nodes.values())
            .put("dbInfo", dbInfo)
            .put("inaccessibleTables", inaccessibleTables)
            .build();
  }

  /**
   * Nodes are cached per table name in the caller's LinkedHashMap, so tables appear on the page in
   * the order their first conflict was seen. An unknown table name throws rather than being
   * skipped.
   */
  private ConflictNode fetchOrCreateConflictNode(String tableName, MirrorConfig config, Map<String, ConflictNode> nodes, Conflict eachConflict) {
    ConflictNode conflictNode = nodes.get(tableName);
    if (conflictNode == null) {
      for (TableConfig eachTable : config.getHubTables()) {
        if (tableName.equals(eachTable.getTableName())) {
          nodes.put(tableName, conflictNode = new ConflictNode(tableName,
                  config.getDataColumnsInSyncOrder(eachTable), eachTable.isAutoMergeEnabled()));
          break;
        }
      }
    }
    if (conflictNode == null) {
      throw new IllegalStateException("Unable to locate table with name " + tableName + " for " + eachConflict);
    }
    return conflictNode;
  }

  private String dbFor(TransientClientData clientData, SyncEvent event) {
    // Exactly one source node is required; an empty list fails on get(0) instead.
    if (event.getSourceNodes().size() > 1) {
      throw new IllegalStateException("Conflict with multiple sourceNodes cannot be resolved: " + event);
    }
    return event.getSourceNodes().get(0).isHub() ? "hub" : "db0";
  }

  /**
   * The audit log stores foreign keys as syncIds, which is not what the UI
   * displays. For each column, the audit value is replaced by the matching
   * node value for display, but only if the node value (converted to its
   * syncId for foreign keys) matches the audit value.
   *
   * @param snapshot  The last snapshot that was accurate before a sync
   * @param nodeData  The column values for hub & spoke
   * @param foreignKeys   The foreign key mappings for the table, one entry per column
   * @param whichNodes   Which node type matches the foreign key format we use
   */
  static List<Object> auditValuesForPage(List<Object> snapshot, List<Object[]> nodeData,
                                         ForeignKeyInfo[] foreignKeys,
                                         NodeConfiguration whichNodes) {
    // The result starts as a copy of the snapshot, so a column whose audit value no node value
    // matches keeps the raw audit value, and the loop runs over the snapshot's length, not the
    // node data's. For example, snapshot [42, "x"] with hub data [FK(syncId 42, value "Red"), "y"]
    // becomes ["Red", ...] in the first column.
    List<Object> result = new ArrayList<>(snapshot);
    for (int i = 0; i < result.size(); i++) {
      Object auditValue = snapshot.get(i);
      for (Object[] data : nodeData) {
        if (i >= data.length) {
          continue;
        }
        Object nodeValue = data[i];
        Object comparable = nodeValue;
        Object pageValue = nodeValue;
        // A foreign key is compared by its syncId, the form the audit log stores, but shown by its
        // value. A syncId of -1 is compared as null, so it matches a null audit value. Columns
        // without a foreign key mapping, or whose syncId lookup fails, skip this node.
        if (nodeValue instanceof ForeignKeyValue) {
          ForeignKeyValue fk = (ForeignKeyValue) nodeValue;
          if (i >= foreignKeys.length || foreignKeys[i] == null) {
            continue;
          }
          try {
            long fkSyncId = fk.getSyncId(whichNodes);
            comparable = (fkSyncId == -1 ? null : fkSyncId);
          } catch (RuntimeException ex) {
            log.log(Level.FINE, "Could not get syncId for " + fk + "; leaving audit value as is", ex);
            continue;
          }
          pageValue = fk.getValue();
        }
        if (RemoteConflictResolver.isSortofEquals(comparable, auditValue)) {
          result.set(i, pageValue);
          // The first node whose value matches wins, so the hub and spoke order in nodeData
          // decides which display value is used.
          break;
        }
      }
    }
    return result;
  }

  private String tableNameFor(NodeConfiguration nodeConfiguration, Conflict eachConflict) {
    // The table name is taken from the hub-side element's node group, so a conflict with no hub
    // element throws.
    for (ConflictElement conflictElement : eachConflict.getConflictingElements()) {
      SyncEvent event = conflictElement.getSyncEvent();
      final NodeReference nodeReference = event.getSourceNodes().get(0);
      nodeReference.getNode();
      if (nodeReference.isHub()) {
        return nodeReference.getNodeGroup().getIdentifier();
      }
    }
    throw new IllegalArgumentException("Unable to determine table for " + eachConflict);
  }

  static final class ConflictNode {
    String name;
    boolean autoMergeEnabled;
    List<ColumnInfo> columns;
    List<GsonConflict> conflicts;

    ConflictNode(String name, List<ColumnInfo> columnNames, boolean autoMergeEnabled) {
      this.name = name;
      this.columns = columnNames;
      conflicts = new ArrayList<>();
      this.autoMergeEnabled = autoMergeEnabled;
    }

    public void addConflict(GsonConflict conflictElement) {
      conflicts.add(conflictElement);
    }
  }

  /**
   * Purpose of this class is to represent a conflict in the way that the
   * JavaScript front end expects to use it.
   */
  static final class GsonConflict {
    public String syncId;
    /**
     * Holds at most the "db0", "hub" and "audit" lists.
     */
    public Map<String, List<Object>> events = new HashMap<String, List<Object>>(2);

    public GsonConflict(Long syncId) {
      // As a string, the id reaches the page unchanged even beyond the range JavaScript numbers
      // hold exactly. A null syncId throws here.
      this.syncId = syncId.toString();
    }
  }

  /**
   * Makes Gson serialize the registered values as their toString() text.
   */
  private static class ToStringSerializer implements JsonSerializer<Object> {
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }
  }
}
