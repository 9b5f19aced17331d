package com.nortetix.mirror.config.server;

import com.mysql.cj.jdbc.exceptions.MysqlDataTruncation;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.OperationsSummary;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MySQLDatabase extends MirrorSyncSqlDatabase {
    private final static Logger log = Logger.getLogger(MySQLDatabase.class.getName());

    private final MySQLServerInfo serverInfo;
    
    public MySQLDatabase(SqlProperties properties) {
        super(properties);
        serverInfo = new MySQLServerInfo(properties);
    }
    public SqlServerInfo getServerInfo() {
        return serverInfo;
    }
  
    /**
     * The time offset between this executing JVM and the time in MySQL (i.e., the
     * MySQL value minus the JVM value).  Set the first time a connection is established.
     */
    private Long timeOffset;
    
    /**
     * Returns the time offset between the MySQL server and this JVM, in milliseconds.
     * 
     * @return the value
     */
    @Override
    public long getTimeOffset() {
        // Valid only after establishConnection has set timeOffset. Unboxing it before then throws.
        return timeOffset;
    }
    
    @Override
    public void establishConnection(final MirrorConfig mainConfig, boolean isHub, MirrorSyncDatabase hubDatabase,  @NotNull UserInfo userInfo, OperationsSummary operationsSummary, boolean useForSync) throws DatabaseException {
        super.establishConnection(mainConfig, isHub, hubDatabase, userInfo, operationsSummary, useForSync);
        
        // Measured only once per instance. Later connections reuse the first offset.
        if (timeOffset == null) {
            try (PreparedStatement callServer = getReadConnection().prepareStatement("SELECT UNIX_TIMESTAMP()");
                 ResultSet rs = callServer.executeQuery())
            {
                rs.next();
                // UNIX_TIMESTAMP() has whole-second resolution, so the offset can be off by up to
                // a second. Example: DB 1000 s gives 1,000,000 ms; JVM 999,400 ms gives an offset
                // of 600.
                final long databaseTimeMillis = rs.getLong(1) * 1000;
                final long mirrorsyncTimeMillis = System.currentTimeMillis(); // milliseconds
                timeOffset = databaseTimeMillis - mirrorsyncTimeMillis;
            } catch (SQLException e) {
                throw new DatabaseException("Could not determine the actual time for the MySQL database", e);
            }
        }
    }
	
	public boolean isTimeZoneAware() {
		return true; 
	}
	
	

	/**
	 * Overrides shouldRetry to check for
	 * {@link MysqlDataTruncation} before retrying.  A {@link MysqlDataTruncation} represents
	 * a data exception that will never be fixed so we don't want to retry.
	 */
    public boolean shouldRetry(Exception updateError) {
    	if (updateError instanceof MysqlDataTruncation) {
    		return false;
    	} else {
    		return super.shouldRetry(updateError);
    	}
    }

    
    /**
     * Creates a timestamp column with the given name. A modification timestamp also gets an index. 
     * @param columnName
     * @param modification true for a modification timestamp, false for a creation timestamp
     */
    @Override
    public void createTimestamp(final String table, final String columnName, boolean modification) throws MirrorSyncException {
        try {
            Connection connection = getWriteConnection();
            connection.setAutoCommit(false);
            // Holds the statement being run, so the error message names the one that failed.
            String sql = null;
            try (Statement stmt = connection.createStatement()) {
                if (modification) {
                    sql = "ALTER TABLE `" + table + "` ADD `" + columnName + "` timestamp NULL DEFAULT CURRENT_TIMESTAMP on update CURRENT_TIMESTAMP;";
                    stmt.execute(sql);
                    sql = "ALTER TABLE `" + table + "` ADD INDEX  (`" + columnName + "`);";
                    stmt.execute(sql);
                } else {
                    sql = "ALTER TABLE `" + table + "` ADD `" + columnName + "` timestamp DEFAULT CURRENT_TIMESTAMP;";
                    stmt.execute(sql);
                }
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw new SQLException("Error creating a " + (modification ? "modification" : "creation") + " timestamp with SQL: " + sql + " / error message: " + e, e);
            }
            finally {
                // Autocommit is restored whatever happens, leaving the shared write connection as
                // it was found.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new MirrorSyncException(e);
        }
    }
   

    /**
     * Adds a UUID primary key column, fills it for existing rows and creates a trigger
     * that assigns UUIDs on insert.  If anything fails, the column is dropped again.
     * @throws SQLException thrown if PK creation fails
     */
    @Override
    protected void createPrimaryKeyUUID(String tableName, String columnName, Statement stmt) throws SQLException {
        stmt.execute("ALTER TABLE `" + tableName + "` ADD `" + columnName + "` char(36) NOT NULL");
        try {
            stmt.executeUpdate("UPDATE `" + tableName + "` SET `" + columnName + "` = (SELECT UUID())");
            // Create a BEFORE INSERT trigger on the table with UUID column; the DROP and the CREATE are separate statements
            for (String triggerSql : createUuidTrigger(tableName, columnName).split("\n\n")) {
                stmt.execute(triggerSql);
            }
            // The key is added last. The existing rows must first be given values, or they would
            // all share the column's empty value.
            stmt.execute("ALTER TABLE `" + tableName + "` ADD PRIMARY KEY (`" + columnName + "`)");
        } catch (SQLException err) {
            // Undo the added column so the table keeps its earlier shape. If the drop fails too,
            // the original error is still the one thrown.
            try {
                stmt.execute("ALTER TABLE `" + tableName + "` DROP `" + columnName + "`");
            } catch (SQLException dropError) {
                log.log(Level.SEVERE, "Could not remove " + columnName + " from table after error, it will be stuck there", dropError);
            }
            throw err;
        }
    }

    private String createUuidTrigger(String tableName, String columnName) {
        // The trigger name comes from the table, so there is one per table. Dropping it first lets
        // this be run again on the same table.
        return "DROP TRIGGER IF EXISTS `assign_pk_uuid_" + tableName + "`\n" +
                "\n" +
                "CREATE TRIGGER `assign_pk_uuid_" + tableName + "`\n" +
                "  BEFORE INSERT ON `" + tableName + "` \n" +
                "  FOR EACH ROW\n" +
                "  SET NEW.`" + columnName + "` = IF( NEW.`" + columnName + "` IS NULL OR LENGTH(NEW.`" + columnName + "`) = 0, UUID(), NEW.`" + columnName + "`)";
    }
    
    /**
     * {@inheritDoc}
     * 
     * If the super implementation finds nothing, falls back to a single TIMESTAMP column
     * whose default value is CURRENT_TIMESTAMP.  If there are several such columns, null is returned.
     */
    @Override
    protected String getModstampColumn(DatabaseMetaData metaData, String catalog, String schema, String table) {
    	String result = super.getModstampColumn(metaData, catalog, schema, table);
    	if (result == null) {
    		List<String> candidates = new LinkedList<String>();
    		try {
    			// JDBC getColumns: column 4 is COLUMN_NAME, 5 is DATA_TYPE, 13 is COLUMN_DEF.
    			ResultSet rs = metaData.getColumns(catalog, null, table, null);
    			while (rs.next()) {
    				if (rs.getInt(5) == Types.TIMESTAMP && isCurrentTimestamp(rs.getString(13))) {
						candidates.add(rs.getString(4));
					}
    			}
    		} catch (SQLException tableInfoErr) {
    			// A metadata error is logged and treated as finding no candidates.
    			log.log(Level.WARNING, "Error while trying to get version columns: " + tableInfoErr, tableInfoErr);
    		}
    		// With no candidates, result stays null.
    		if (candidates.size() == 1) {
    			result = candidates.get(0);
    		} else if (candidates.size() > 1) {
    			log.info("Found multiple candidates for modification timestamp column; returning null. Candidates: " + candidates);
    		}
    	}
    	return result;
    }
    
    /** MySQL reports the default as CURRENT_TIMESTAMP, MariaDB as current_timestamp() (with the fraction digits, if any). */
    private static boolean isCurrentTimestamp(String defaultValue) {
    	return defaultValue != null && defaultValue.toUpperCase().startsWith("CURRENT_TIMESTAMP");
    }
    
    @Override
	protected void appendFieldCreationClause(StringBuilder sql, StringBuilder sqlTrailing, TableConfig tableConfig, String fieldName,
			int dataType, @Nullable Integer columnSize, @Nullable Integer decimalDigits, boolean required, boolean isPrimaryKey, boolean multipleKeys, boolean uuid,
			boolean modStamp, boolean createStamp, boolean caseSensitive, boolean autoAssignedId, String quoteIdentifier, Map<Integer, Integer> dataTypeToPrecision) {
    	
    	// Long text primary keys become VARCHAR(100); UUID keys get a trigger that assigns them.
    	if (isPrimaryKey) {
	    	// A long-text key is made VARCHAR(100), because MySQL cannot index TEXT without a
	    	// prefix length.
	    	if (dataType == Types.LONGVARCHAR) {
		    	dataType = Types.VARCHAR;
		    	columnSize = 100;
	    	}
	    	if (uuid && (dataType == Types.CHAR || dataType == Types.VARCHAR)) {
				// A blank line separates this trigger from SQL already in the trailing buffer.
				if (sqlTrailing.length() > 0) {
					sqlTrailing.append("\n\n");
				}
				sqlTrailing.append(createUuidTrigger(tableConfig.getTableName(), fieldName));
			} 
    	}
    	
		super.appendFieldCreationClause(sql, sqlTrailing, tableConfig, fieldName, dataType, columnSize, decimalDigits, required, isPrimaryKey, multipleKeys, uuid, modStamp, createStamp, caseSensitive, autoAssignedId, quoteIdentifier, dataTypeToPrecision);
		
		if (autoAssignedId) {
			sql.append(" AUTO_INCREMENT");
		}
		// Multi-column keys are not declared on the column itself.
		if (isPrimaryKey && ! multipleKeys)  {
			sql.append(" PRIMARY KEY");
		}
		if (modStamp) {
			sql.append(" DEFAULT CURRENT_TIMESTAMP on update CURRENT_TIMESTAMP");
		}
		if (caseSensitive) {
			sql.append(" COLLATE utf8mb4_bin");
		}
	}
    
    
    
    /**
     * Overrides #sqlTypeName to map binary types to LONGBLOB, long text to TEXT, and
     * very long VARCHARs to TEXT.
     * @param type the {@link Types} constant for the column
     * @param precision the precision of the data
     * @param scale the scale of the data
     * @param primaryKey true if the column is a primary key
     * @return the MySQL type name
     */
    @Override
	protected String sqlTypeName(int type, @Nullable Integer precision, @Nullable Integer scale, boolean primaryKey, boolean modstamp) {
    	switch (type) {
	    	case Types.LONGVARCHAR: {
	    		return "TEXT";
	    	}
	    	case Types.VARCHAR:
	    		// Above 65535 the type becomes TEXT. Exactly 65535 (0xFFFF) is passed on as
	    		// VARCHAR(256).
	    		if (precision != null && precision > 65535) {
	    			return "TEXT";
	    		} else if (precision != null && precision == 0xFFFF) {
	    			precision = 256;
	    		}
	    		break;
			case Types.BLOB:
			case Types.LONGVARBINARY: return "LONGBLOB";
    	
    	}
    	return super.sqlTypeName(type, precision, scale, primaryKey, modstamp);
    }
    
	public boolean isBatchInsertSupportedWithGetGeneratedKeys() {
		return true;
	}
	@Override
	protected boolean isCreationTimestamp(ResultSet columnInfo, DatabaseMetaData metaData, String catalog, String schema, String table) throws SQLException {
		// JDBC getColumns column 6 is TYPE_NAME and column 13 is COLUMN_DEF.
		String dataTypeName = columnInfo.getString(6);
		// "TIMESTAMP" is the type name, reflected in the 6th column. 
		if ("TIMESTAMP".equals(dataTypeName)) {
			String defaultValue = columnInfo.getString(13);
			// A zero-date default also counts as a creation timestamp.
			if ("0000-00-00 00:00:00".equals(defaultValue)) {
				return true;
			} else if (isCurrentTimestamp(defaultValue)) {
				// A CURRENT_TIMESTAMP column is a creation timestamp unless it is one of the version columns
				String columnName = columnInfo.getString(4);
				ResultSet columnRSet = metaData.getVersionColumns(catalog, schema, table);
				while (columnRSet.next()) {
					// getVersionColumns column 2 is COLUMN_NAME.
					if (columnName.equals(columnRSet.getString(2))) {
						// It matched so we treat is a modification only timestamp
						return false; 
					}
				}
				return true;
			}
		}
		return false;
	}
}
