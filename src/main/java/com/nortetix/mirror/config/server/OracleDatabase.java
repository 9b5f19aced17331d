package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.dbtypes.Oracle;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.OperationsSummary;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The interface between the configuration screens and SQL database type for
 * Oracle databases
 * 
 */
public class OracleDatabase extends MirrorSyncSqlDatabase {
	private static final Logger log = Logger.getLogger(OracleDatabase.class.getName());

	private final OracleServerInfo serverInfo;
	/**
	 * Database clock minus local clock, in milliseconds. It stays null until the first
	 * establishConnection call measures it.
	 */
	private Long timeOffset;
	/**
	 * isUuid, modstampName and creationstampName are set by appendFieldCreationClause and read by
	 * modificationSql. Field clauses must therefore be generated before the trigger SQL for the
	 * same table.
	 */
	private boolean isUuid;
	private String modstampName;
	private String creationstampName;

	public OracleDatabase(SqlProperties properties) {
		super(properties);
		this.serverInfo = new OracleServerInfo(properties);
	}

	public SqlServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public long getTimeOffset() {
		return timeOffset;
	}

	@Override
	public void establishConnection(MirrorConfig mainConfig, boolean hub, MirrorSyncDatabase hubDatabase,
			@NotNull UserInfo userInfo, OperationsSummary operationsSummary, boolean forSync)
			throws DatabaseException {
		super.establishConnection(mainConfig, hub, hubDatabase, userInfo, operationsSummary, forSync);
		// Measured once per instance and reused by later connections. Example: database
		// 12:00:05.000 against local 12:00:03.500 gives 1500.
		if (timeOffset == null) {
			try (PreparedStatement callServer = getReadConnection().prepareStatement("SELECT SYSDATE FROM DUAL");
					ResultSet rs = callServer.executeQuery()) {
				// DUAL always yields exactly one row.
				rs.next();
				long databaseTimeMillis = rs.getTimestamp(1).getTime();
				long mirrorsyncTimeMillis = System.currentTimeMillis();
				timeOffset = databaseTimeMillis - mirrorsyncTimeMillis;
			} catch (SQLException e) {
				throw new DatabaseException("Could not determine the current time for the Oracle database", e);
			}
		}
	}

	@Override
	public boolean isTimeZoneAware() {
		return true;
	}

	@NotNull
	@Override
	public Collection<String> getTableNames() throws DatabaseException {
		log.info("Called getTableNames() in OracleServerInfo");

		List<String> result;

		try {
			result = new LinkedList<>();

			DatabaseMetaData metaData = getReadConnection().getMetaData();

			// Without a schema, the user name is used, because an Oracle user's own tables live in
			// the schema of that name.
			String schema = getProperties().getSchema();
			if (schema == null)
				schema = getProperties().getUsername();

			ResultSet rs = metaData.getTables(getProperties().getDatabase(), schema, null, null);
			while (rs.next()) {
				// Column 3 of the getTables result is TABLE_NAME.
				String tableName = rs.getString(3);
				result.add(tableName);
			}
			log.info("getTableNames for " + this + " returned " + result);
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Could not get table names for " + this, e);
			throw new DatabaseException(e.getMessage());
		}
		// skip tables that Oracle creates internally
		result.removeIf((String name) -> name.startsWith("BIN$") || name.startsWith("DR$") || name.startsWith("MLOG$") || name.startsWith("RUPD$"));
		return result;
	}

	@Override
	public TableConfig postProcessTableConfiguration(MirrorConfig mirrorConfig, TableConfig tableConfig) {
		TableConfig result = super.postProcessTableConfiguration(mirrorConfig, tableConfig);

		// A copy is taken first so the loop still sees every column after clearDataColumns runs.
		List<ColumnInfo> dataColumns = new ArrayList<>(result.getDataColumns());
		result.clearDataColumns();
		int columnIndex = 0;
		IDatabaseType oracle = getProperties().getType();
		for (ColumnInfo col : dataColumns) {
			// The index counts every input column, including ones that convert to nothing. The
			// third column is passed "FIELD3" even if the second produced nothing.
			columnIndex++;
			oracle.convertToDatabaseColumn(col, "FIELD" + columnIndex).ifPresent(result::addDataColumn);
		}
		// convert foreign keys
		ListIterator<ForeignKeyInfo> it = result.getForeignKeys().listIterator();
		while (it.hasNext()) {
			// Entries are replaced in place. A foreign key missing its from column or target table
			// becomes null in the list rather than being removed.
			it.set(convertToOracleForeignKey(it.next()));
		}

		// Key and timestamp columns are converted with no FIELD name. An empty result sets the
		// column to null.
		result.setPrimaryKey1(oracle.convertToDatabaseColumn(result.getPrimaryKey1(), null).orElse(null));
		result.setPrimaryKey2(oracle.convertToDatabaseColumn(result.getPrimaryKey2(), null).orElse(null));
		result.setModTimeColumn(oracle.convertToDatabaseColumn(result.getModTimeColumn(), null).orElse(null));
		result.setCreationTimestampColumn(oracle.convertToDatabaseColumn(result.getCreationTimestampColumn(), null).orElse(null));
		return result;
	}

	@Contract("null -> null")
	private ForeignKeyInfo convertToOracleForeignKey(ForeignKeyInfo fk) {
		// The target table name goes through the same column-name conversion as the from column.
		if (fk == null || fk.getFromColumn() == null || fk.getToTable() == null) {
			return null;
		}
		Oracle oracleType = (Oracle) getProperties().getType();
		String oracleFromColumn = oracleType.convertToDatabaseColumnName(fk.getFromColumn());
		String oracleToTable = oracleType.convertToDatabaseColumnName(fk.getToTable());
		return new ForeignKeyInfo(oracleFromColumn, oracleToTable);
	}

	@NotNull
	@Override
	protected String getIdQuoteString(DatabaseMetaData metaData) {
		// An empty quote string leaves identifiers unquoted, so Oracle folds them to upper case.
		return "";
	}

	@Override			
	protected String processSqlString(String eachLine) {
		// lowercase the line and strip an ending semicolon;
		// lines ending with "end;" keep it so this still works with stored procedures.
		String eachLineLC = eachLine.toLowerCase();
		// The whole line is lowercased, string literals included. Example: "Drop table X;" becomes
		// "drop table x".
		eachLine = eachLineLC;
		if (!eachLineLC.endsWith("end;"))
			if (eachLine.endsWith(";"))
				eachLine = eachLine.substring(0, eachLine.length() - 1);
		return eachLine;
	}

	@Override
	public boolean isBatchInsertSupportedWithGetGeneratedKeys() {
		return false;
	}

	@Override
	public void createTimestamp(String columnName, String tableName, boolean modification) {
		throw new UnsupportedOperationException("Timestamps cannot be added to an existing Oracle table; add the column and an update trigger with Oracle's own tools.");
	}

	@Override
	protected String dropSequence(TableConfig table, int tableIndex) {
		// The name must use the same tableIndex as the sequence created in modificationSql.
		return "DROP SEQUENCE MIRRORSYNC_SEQ" + tableIndex;
	}

	@Override
	protected String addModstampIndex(TableConfig table, String modstampName, String idQuoteString) {
		// Example: table T, modstamp MOD and an empty quote give "CREATE INDEX T_MOD ON T(MOD)".
		return "CREATE INDEX " + idQuoteString + table.getTableName() + "_" + modstampName + idQuoteString
				+ " ON " + idQuoteString + table.getTableName() + idQuoteString + "("
				+ idQuoteString + modstampName + idQuoteString + ")";
	}
	
	@Override
	protected String dropTableConditional(TableConfig table, String idQuoteString) {
		return "DROP TABLE " + tablenameQuotedForSqlGeneration(table, idQuoteString);
	}
	

	@Override
	protected void appendFieldCreationClause(StringBuilder sql, StringBuilder sqlTrailing, TableConfig tableConfig,
			String columnName, int sqlType, @Nullable Integer columnSize, @Nullable Integer precision, boolean nullsProhibited,
			boolean isPrimaryKey, boolean isCompositeKeys, boolean isUuid, boolean modstamp, boolean creationstamp, boolean isCaseSensitive, boolean autoIncrement,
			String idQuoteString, Map<Integer, Integer> dataTypeToPrecision) {
		
		super.appendFieldCreationClause(sql, sqlTrailing, tableConfig, columnName, sqlType, columnSize, precision, nullsProhibited, isPrimaryKey,
				isCompositeKeys, isUuid, modstamp, creationstamp, isCaseSensitive, autoIncrement, idQuoteString, dataTypeToPrecision);
		if (isPrimaryKey) {
			sql.append(" PRIMARY KEY");
			// A primary key without auto-increment is treated as a UUID key. The trigger fills it
			// with SYS_GUID() instead of a sequence value.
			this.isUuid = !autoIncrement;
		}
		if (modstamp) {
			// remember the modstamp column for SQL creation later
			this.modstampName = columnName;
		}
		if (creationstamp) {
			// remember the creationstamp column for SQL creation later
			this.creationstampName = columnName;
		}
	}
	
	@Override
	protected String modificationSql(String columnName, TableConfig table, String pkName, String q, int tableIndex) {
		StringBuilder sb = new StringBuilder();

		if (!isUuid) {
			// numeric primary keys are filled from a sequence
			sb.append("CREATE SEQUENCE MIRRORSYNC_SEQ" + tableIndex + " START WITH 1 INCREMENT BY 1 NOMAXVALUE\n\n");
		}
		// trigger that sets the primary key and creation timestamp on insert, and the modstamp on every change
		sb.append("CREATE OR REPLACE TRIGGER MIRRORSYNC_TRIGGER" + tableIndex + "\n");
		sb.append("  BEFORE INSERT OR UPDATE ON " + q + table.getTableName() + q + "\n");
		sb.append("  FOR EACH ROW\n");
		sb.append("BEGIN\n");
		sb.append("  IF INSERTING THEN\n");
		if (isUuid) {
			sb.append("    SELECT SYS_GUID() INTO :NEW." + q + pkName + q + " FROM DUAL;\n");
		} else {
			sb.append("    SELECT MIRRORSYNC_SEQ" + tableIndex + ".NEXTVAL INTO :NEW." + q + pkName + q
					+ " FROM DUAL;\n");
		}
		// The creation timestamp is set only on insert. The modstamp below is set on both insert
		// and update.
		if (creationstampName != null)
			sb.append("    SELECT SYSTIMESTAMP INTO :NEW." + q + creationstampName + q + " FROM DUAL;\n");
		sb.append("  END IF;\n");

		sb.append("  SELECT SYSTIMESTAMP INTO :NEW." + q + modstampName + q + " FROM DUAL;\n");

		// Ending in "END;" lets processSqlString keep the semicolon that the PL/SQL block needs.
		sb.append("END;");
		// the creation column belongs to this table only
		creationstampName = null;

		return sb.toString();
	}

	/**
	 * Gets the full name of a type, including parameters
	 * 
	 * @param type         The type code from {@link java.sql.Types}
	 * @param precision    The precision of the type, used for NUMBER, CHAR,
	 *                     NCHAR, VARCHAR2 and NVARCHAR2.
	 * @param scale        The number of digits to the right of the	decimal point for numeric types
	 * @param primaryKey   True if this is a primary key; a LONGVARCHAR primary
	 *                     key becomes VARCHAR2(36)
	 * @param isTimeStamp  True if this is being used for the Modstamp or
	 *                     CreatedTime column
	 * @return The type name
	 * @throws IllegalArgumentException If the type is not recognized for SQL
	 *                                  generation
	 */
	@Override
	protected String sqlTypeName(int type, @Nullable Integer precision, @Nullable Integer scale, boolean primaryKey, boolean isTimeStamp) throws IllegalArgumentException {
		String precisionClause = "";
		// Null or zero precision adds no clause: 10 gives "NUMBER(10)", null gives "NUMBER".
		if ((precision != null) && (precision != 0)) {
			precisionClause = "(" + precision + ")";
		}
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			// Booleans are stored as a one-digit number, 0 or 1.
			return "NUMBER(1,0)";
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.BIGINT:
			// All numeric types share NUMBER, so FLOAT and BIGINT with the same precision produce
			// the same column type; a scale keeps the digits after the decimal point.
			return "NUMBER" + (precisionClause.isEmpty() || scale == null || scale <= 0 ? precisionClause : "(" + precision + "," + scale + ")");
		case Types.CHAR:
			return "CHAR" + precisionClause;
		case Types.NCHAR:
			return "NCHAR" + precisionClause;
		case Types.VARCHAR:
			return "VARCHAR2" + precisionClause;
		case Types.BLOB:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "BLOB";
		case Types.NVARCHAR:
			return "NVARCHAR2" + precisionClause;
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return "NCLOB";
		case Types.LONGVARCHAR:
			if (primaryKey) {
				// 36 characters holds the text form of a UUID: 32 hex digits plus 4 hyphens.
				return "VARCHAR2(36)";
			} else {
				return "CLOB";
			}
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			// Oracle has no TIME column type, so TIME is stored as NUMBER.
			return "NUMBER";
		case Types.TIMESTAMP:
			return "TIMESTAMP";
		default:
			// Any other type code, e.g. Types.ARRAY, stops SQL generation.
			throw new IllegalArgumentException("Unknown type code for SQL type name lookup: " + type);
		}
	}
}
