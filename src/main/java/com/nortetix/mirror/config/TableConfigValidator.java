/*
 * Checks that a hub table configuration and its matching spoke configuration agree before they are
 * used. validate first rejects null columns and mismatched column counts, then runs
 * TableConfig.validate on the spoke, validateConfig for the source node and each destination node,
 * and TableConfig.validate on the hub. validateConfig collects most problems into a list and
 * throws them together as one FeedbackException. Backslash field names, a missing first primary
 * key and remote failures stop it immediately.
 */
package com.nortetix.mirror.config;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.config.client.ConfigClientNodes;
import com.nortetix.mirror.config.client.WizardModel;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.SyncDirection;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Validates hub and spoke table configurations.
 */
public class TableConfigValidator {

  /**
   * The checks run in a fixed order, and the first FeedbackException stops every later one.
   */
  public void validate(final WizardModel model, final TableConfig sourceConfig, final TableConfig destConfig) throws FeedbackException {

    if (sourceConfig.getDataColumns().contains(null)) {
      throw new FeedbackException("Hub contains one or more empty columns. This is a programming bug; please report it to" +
        " plugins@examplesoft.example: " + sourceConfig.getDataColumns());
    }
    // Hub and spoke columns are paired by position, so unequal counts mean the mapping is broken.
    if (sourceConfig.getDataColumnsCount() != destConfig.getDataColumnsCount()) {
      throw new FeedbackException("Hub and spoke have different numbers of columns. This is a programming bug; please report it to" +
        " plugins@examplesoft.example. Hub: " + sourceConfig.getDataColumns() +
        "; Spoke: " + destConfig.getDataColumns());

    } else if (destConfig.getDataColumns().contains(null)) {
      throw new FeedbackException("Spoke node " + destConfig.getTableName() + " contains one or more empty columns. This is a programming bug;" +
        " please report it to plugins@examplesoft.example: " + destConfig.getDataColumns());
    } else {
      destConfig.validate(false, model.getDestinationType());
      validateConfig(model.getSource(), sourceConfig);

      // Every destination is checked against the same spoke config, so one shared mapping must
      // suit all destination databases.
      for (ConfigClientNodes eachDestination : model.getDestinations()) {
        validateConfig(eachDestination, destConfig);
      }

      sourceConfig.validate(true, model.getSourceType());
    }

  }

  public void validateConfig(final ConfigClientNodes nodesInfo, final TableConfig config) throws FeedbackException {
    // Virtual tables skip every check, including the required-column check below.
    if (config.isVirtual()) return;

    @Nullable ColumnInfo modTimeColumn = config.getModTimeColumn();

    List<String> errors = new LinkedList<>();

    // Field-level checks apply only to database types whose isConfigureFields is true.
    if (nodesInfo.getDatabaseProperties().getType().isConfigureFields()) {
      for (ColumnInfo eachDataColumn : config.getDataColumns()) {
        validateColumn(config, eachDataColumn);
      }
      validateColumn(config, config.getCreationTimestampColumn());
      validateColumn(config, config.getModTimeColumn());
      validateColumn(config, config.getPrimaryKey1());
      validateColumn(config, config.getPrimaryKey2());

      String nodeName = nodesInfo.getDatabaseProperties().getName();
      if (config.getPrimaryKeys().isEmpty()) {
        errors.add("No primary key is specified for " + config.getTableName() + " in the " + nodeName
          + " database.");
      }
      // Throwing here discards any messages already collected in errors.
      if (config.getPrimaryKey1() == null) {
        throw new MissingPrimaryKeyException("No primary key could be auto-detected for table '"
          + config.getTableName() + "'");
      }
      if (config.getPrimaryKey1().equals(modTimeColumn)) {
        errors.add("Primary key column " + config.getPrimaryKey1().getName() + " for " + config.getTableName() + " is the same as the " +
          "modification timestamp in the " + nodeName + " database.");
      }

      // Example: a spoke in writeOnlyRelaxed direction with no modification timestamp passes, but
      // a hub with the same direction gets an error.
      boolean timestampOptional = (!nodesInfo.isHub() && config.getSyncDirection() == SyncDirection.writeOnlyRelaxed) ||
        !nodesInfo.getDatabaseProperties().getType().isConfigureFields();

      if (modTimeColumn == null && !timestampOptional) {
        errors.add("No modification timestamp is specified for " + config.getTableName() + " in the "
          + nodeName + " database.");
      }
    }

    // Collect the names of all mapped fields
    HashSet<String> allMappedFields = new HashSet<>();
    // Null entries are filtered out, since a second primary key may be absent.
    Stream.concat(config.getDataColumns().stream(), config.getPrimaryKeys().stream())
      .filter(Objects::nonNull)
      .map(ColumnInfo::getName)
      .forEach(allMappedFields::add);
    if (modTimeColumn != null) {
      allMappedFields.add(modTimeColumn.getName());
    }
    if (config.getCreationTimestampColumn() != null) {
      allMappedFields.add(config.getCreationTimestampColumn().getName());
    }

    // When the table is written to, report required columns that have no auto-enter, no default and no mapping
    try {
      TableInfo tableInfo = nodesInfo.getTableInfo(config.getTableName(), true);
      // Whether the table is written to depends on whether this node is the hub, so a read-only
      // side skips the required-column check.
      if(config.isWriteable(nodesInfo.isHub())) {
        for (ColumnInfo column : tableInfo.getColumns(false)) {
          // Example: a NOT NULL column "Status" with no auto-enter, no default value and no
          // mapping is reported. The same column with a default value is accepted.
          if (!column.isNullable()
            && column.getAutoEnter() == AutoEnter.None
            && column.getDefaultValue() == null
            && !column.getName().contains("::") // Ignore referenced fields
            && !allMappedFields.contains(column.getName())) {
            errors.add(
              "Column '" + column.getName() + "' in table '" + config.getTableName() + "' is required, but it is not matched up."
            );
          }
        }
      }
    } catch (NoSuchTableException e) {
      // A missing table becomes one more collected message, not an immediate failure.
      errors.add(e.getLocalizedMessage());
    } catch (RemoteException e) {
      throw new RuntimeException(e);
    }

    if (!errors.isEmpty()) {
      // All collected messages are reported at once, one per line.
      throw new FeedbackException(StringUtils.join("\n", 64000, errors));
    }
  }

  private void validateColumn(TableConfig config, @Nullable ColumnInfo eachDataColumn) throws FeedbackException {
    // Optional columns such as the second primary key or the creation timestamp are passed in
    // directly and may be null.
    if (eachDataColumn == null) return;

    if (eachDataColumn.getName().contains("\\")) {
      throw new FeedbackException("Field names cannot contain backslash characters. Invalid field name '"
        + eachDataColumn.getName() + "' in table '" + config.getTableName() + "'");
    }
  }
}
