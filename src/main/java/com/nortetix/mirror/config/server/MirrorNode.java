/*
 * Synchronizes one SQL table as either the hub or a spoke node. The constructor always opens a
 * read connection, but opens a write connection only when the table may be written here. It then
 * reads the identifier quote string from the read connection's metadata, prepares an optional
 * key-generation statement and builds a SqlSyncHelper that shares both connections. Nearly every
 * sync operation (fetching changes, hashing, insert, update, delete) is forwarded to that helper,
 * and close releases the key statements before the helper. Two static parseJson methods read JSON
 * through the shared config mapper, log null results and turn unterminated input into
 * UnterminatedJsonException.
 */
package com.nortetix.mirror.config.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.config.server.http.FileMakerServerDatabase;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.shared.StringUtils;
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

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class MirrorNode<DB extends MirrorSyncSqlDatabase, P extends SqlProperties> extends AbstractMirrorNode implements DeleteScanningNode {
	private static final Logger log = Logger.getLogger(MirrorNode.class.getName());
	private final MirrorConfig mainConfig;
	private final List<ColumnInfo> dataColumnsInSyncOrder;
	private final ForeignKeyInfo[] foreignKeys;
	private final DB database;
	/**
	 * Always opened in the constructor; it also supplies the metadata and quote string.
	 */
	private final transient Connection readConnection;
	/**
	 * Null when this node is not writeable; the key-generation statement is prepared only when
	 * this is non-null.
	 */
	private final transient Connection writeConnection;
	private final DatabaseMetaData databaseMetaData;
	private final boolean isFileMakerServer;
	private final IDatabaseType type;
	private final boolean customPkGeneration;
	/**
	 * Null unless custom key SQL is configured and a write connection exists; close sets it back
	 * to null, so a second close skips the loop.
	 */
	private List<PreparedStatement> customPkStatements;
	/**
	 * Protected and not final, so subclasses can replace the quote string that JDBC metadata
	 * reported.
	 */
	protected String quoteString;
	private final SqlSyncHelper sqlSyncHelper;

	public MirrorNode(MirrorConfig mainConfig, @NotNull TableConfig tableConfig, @NotNull DB database) throws SQLException {
		super(mainConfig, tableConfig, database, mainConfig.isHub(tableConfig));
		// The type comes from the hub properties or the first spoke's properties, not from this
		// node's own database; getMaxBatchInsertSize depends on it.
		type = (isHub() ? mainConfig.getHubDatabaseProperties() : mainConfig.getFirstSpokeProperties()).getType();
		this.mainConfig = mainConfig;
		this.isFileMakerServer = database instanceof FileMakerServerDatabase;
		this.database = database;

		// Wrapped read-only because this same list is handed to the helper and used to order the
		// foreign keys below.
		this.dataColumnsInSyncOrder = Collections.unmodifiableList(mainConfig.getDataColumnsInSyncOrder(tableConfig));
		log.info("dataColumnsInSyncOrder for " + this + ": " + dataColumnsInSyncOrder);

		this.foreignKeys = tableConfig.getOrderedForeignKeyArray(dataColumnsInSyncOrder);

		customPkGeneration = !StringUtils.isEmpty(tableConfig.getPkGenerationSql());

		readConnection = getDatabase().getReadConnection();
		// Since && binds tighter than ||, a write connection opens when the adjusted sync
		// direction is writeable, or when this is a spoke whose table has a writeback setting.
		if (mainConfig.getSyncDirectionAdjusted(getTableConfig(), isHub()).isWriteable() || getTableConfig().getWriteback() != null && !isHub()) {
			writeConnection = getDatabase().getWriteConnection();
		} else {
			writeConnection = null;
			log.config((isHub() ? "Hub" : "Spoke") + " node " + getName() + " is not writeable; no writeConnection will be opened.");
		}
		databaseMetaData = readConnection.getMetaData();
		quoteString = databaseMetaData.getIdentifierQuoteString();
		if (customPkGeneration && writeConnection != null) {
			customPkStatements = new LinkedList<>();
			// RETURN_GENERATED_KEYS lets the key produced by the configured SQL be read back after
			// it runs.
			customPkStatements.add(writeConnection.prepareStatement(getTableConfig().getPkGenerationSql(), Statement.RETURN_GENERATED_KEYS));
		}

		// The anonymous subclass reads the user info on every call, so filters use the database's
		// current token and username rather than values captured at construction.
		this.sqlSyncHelper = new SqlSyncHelper(readConnection, writeConnection, tableConfig, dataColumnsInSyncOrder, mainConfig, database, foreignKeys, this, database.getReadExecutor(),
				database.getWriteExecutor()) {
			@Override
			protected String getFilterUserToken() {
				return MirrorNode.this.getDatabase().getUserInfo().usertoken;
			}

			@Override
			protected String getFilterUsername() {
				return MirrorNode.this.getDatabase().getUserInfo().username;
			}
		};
	}

	protected MirrorConfig getMirrorConfig() {
		return mainConfig;
	}

	@SuppressWarnings("unchecked")
	@Override
	@NotNull
	public DB getDatabase() {
		return database;
	}

	public String getClientId() {
		DatabaseProperties databaseProperties = getDatabase().getProperties();
		// The suffix is empty for the hub or when the spoke has no unique id. With hub name
		// "Main", table "Orders" and spoke id "A1", this gives "main_orders_spokea1", while the
		// hub gets "main_orders_hub".
		Object spokeSuffix = isHub() || databaseProperties == null || databaseProperties.getUniqueId() == null ? "" : databaseProperties.getUniqueId();
		String s = mainConfig.getHubDatabaseProperties().getName() + "_" + getTableConfig().getTableName() + "_" + (isHub() ? "hub" : "spoke") + spokeSuffix;
		return s.toLowerCase();
	}

	@Override
	public NodeIdIterator getNodeIds() throws DatabaseException, AbortException {
		// A new NodeHelper is built on each call, so no iteration state is kept between calls.
		return new NodeHelper<>(this).getNodeIds();
	}

	@Override
	public void close() throws IOException {
		// Key statements are closed before the helper, and any SQLException is wrapped to fit the
		// IOException contract of close.
		try {
			if (customPkStatements != null) {
				for (PreparedStatement statement : customPkStatements) {
					statement.close();
				}
				customPkStatements = null;
			}
			sqlSyncHelper.close();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String hashForDataObject(@NotNull Object o, boolean fromThisNode, String sourceNodeId, boolean logStringValues) {
		return sqlSyncHelper.hashForDataObject(o, fromThisNode, sourceNodeId, logStringValues);
	}

	@Override
	public int getFetchOverlapTime() {
		String hostname = getDatabase().getProperties().getHostname();
		if ("127.0.0.1".equals(hostname) || "localhost".equals(hostname)) {
			return 0;
		} else {
			return super.getFetchOverlapTime();
		}
	}

	@Override
	public SyncObjectStream getModificationsSince(long timeInMilliseconds, String lastSyncToken, boolean includeEtag, boolean includeData, boolean applyFilter) throws DatabaseException, AbortException {
		return sqlSyncHelper.getModificationsSince(timeInMilliseconds, includeEtag, includeData, applyFilter);
	}

	@Override
	public void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> nodeIds, boolean includeData, boolean applyFilter) throws DatabaseException, AbortException {
		sqlSyncHelper.getSyncObjects(nodeIds, applyFilter);
	}

	@Override
	public int getMaxGetSyncObjectsSize() {
		return 1000;
	}

	@Override
	public int getMaxBatchInsertSize() {
		// A FileMaker Server type inserts one row per batch, while any other type inserts up to
		// 1000.
		return type instanceof FileMakerServer ? 1 : 1000;
	}

	@Override
	public int getMaxBatchDeleteSize() {
		return 10000;
	}

	@Override
	public int getMaxBatchUpdateSize() {
		return 500;
	}

	public int getMaxBatchNotifyChangeSize() {
		// No batch limit applies to change notifications.
		return Integer.MAX_VALUE;
	}

	@Override
	public void insert(@NotNull List<WriteOperation> inserts, @NotNull OperationCallback callback, boolean skipWritebackValue) throws AbortException {
		sqlSyncHelper.insert(inserts, callback, skipWritebackValue);
	}

	@Override
	public void update(@NotNull List<WriteOperation> updates, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException {
		sqlSyncHelper.update(updates, writebackMode, callback);
	}

	@Override
	public String getDataDescription(@NotNull Object data) {
		return sqlSyncHelper.getDataDescription(data);
	}

	@Override
	public void delete(@NotNull List<DeleteOperation> deletions, @NotNull OperationCallback callback) throws AbortException {
		sqlSyncHelper.delete(deletions, callback);
	}

	@Override
	public void deleteAll() throws AbortException {
		// The write connection is taken from the database at call time rather than from the stored
		// field.
		sqlSyncHelper.deleteAll(getDatabase().getWriteConnection());
	}

	@Override
	public boolean isEmpty() {
		try {
			// Any exception while counting yields false, so a failed count is never reported as an
			// empty table.
			return sqlSyncHelper.getAllRecordCountFiltered() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String toString() {
		// With database "Main" and table "Orders", a hub prints "Hub node Main/Orders".
		return (isHub() ? "Hub" : "Spoke") + " node " + getDatabase().getProperties().getName() + "/" + getName();
	}

	@NotNull
	@Override
	public String getName() {
		return getTableConfig().getTableName();
	}

	/**
	 * The reader is marked first, so that after a syntax error it can be rewound and its text
	 * logged.
	 */
	public static <T> T parseJson(Reader json, Class<T> resultClass) throws UnterminatedJsonException, IOException {
		try {
			if (json.markSupported()) {
				// Reset works only while no more than this many characters have been read past the
				// mark; if marking fails, the error is logged and parsing continues.
				final int bufferSize = 5000000;
				try {
					json.mark(bufferSize);
				} catch (IOException e) {
					log.log(Level.WARNING, "Could not mark at buffer size: " + bufferSize, e);
				}
			}
			T result = MirrorConfig.jsonConfigMapper.readValue(json, resultClass);
			// The rest of the reader is copied into the log for diagnosis; the RuntimeException
			// only carries a stack trace and is never thrown.
			if (result == null) {
				StringBuilder jsonString = new StringBuilder();
				try {
					IOUtils.readerAsString(json, jsonString);
				} catch (IOException e) {
					log.log(Level.SEVERE, "Could not get value from json Reader object", e);
				}
				log.log(Level.WARNING, "This JSON string resulted in null object (requested type " + resultClass.getName() + "): " + jsonString, new RuntimeException("Stacktrace only"));
			}
			return result;
		} catch (OutOfMemoryError e) {
			// Memory is requested back and the error is logged, then rethrown to the caller.
			System.gc();
			log.severe("Out of memory error while parsing JSON: " + e);
			throw e;
		} catch (JsonSyntaxException e) {

			String jsonString = null;
			if (json.markSupported()) {
				try {
					// Rewinding to the mark lets the full input be reread so it can be logged.
					json.reset();
					jsonString = IOUtils.readerAsString(json, new StringBuilder());
				} catch (IOException e1) {
					log.log(Level.WARNING, "markSupported is true, but reset failed: " + e1.getMessage(), e1);
				}
			} else {
				log.warning("markSupported is false for " + json);
			}

			if (jsonString != null) {
				log.warning("Invalid json data: " + jsonString);
				if (e.getCause() instanceof MalformedJsonException && e.getCause().getMessage().startsWith("Unterminated")) {
					// The returned text is whatever follows the last '['; for "[1,2,[3,4" it is
					// "3,4", and with no '[' the index is -1, so the whole string is returned.
					String lastRecord = jsonString.substring(jsonString.lastIndexOf('[') + 1);
					throw new UnterminatedJsonException(lastRecord, e);
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		} finally {
			// The reader is closed on every path, including success and rethrown errors.
			IOUtils.closeQuietly(json);
		}
	}

	/**
	 * Reads the whole reader into a string first and then parses that string instead of the
	 * stream.
	 */
	public static <T> T parseJson(Reader json, TypeReference<T> resultType) throws IOException {
		String jsonString2 = IOUtils.readerAsString(json, null);
		try {
			T result = MirrorConfig.jsonConfigMapper.readValue(jsonString2, resultType);
			if (result == null) {
				log.log(Level.WARNING, "This JSON string resulted in null object (requested type " + resultType.toString() + "): " + jsonString2, new RuntimeException("Stacktrace only"));
			}
			return result;
		} catch (JsonSyntaxException e) {
			String jsonString = null;
			if (json.markSupported()) {
				try {
					json.reset();
					jsonString = IOUtils.readerAsString(json, new StringBuilder());
				} catch (IOException e1) {
					log.log(Level.WARNING, "markSupported is true, but reset failed: " + e1.getMessage(), e1);
				}
			} else {
				log.warning("markSupported is false for " + json);
			}

			if (jsonString != null) {
				log.warning("Invalid json data: " + jsonString);
				if (e.getCause() instanceof MalformedJsonException && e.getCause().getMessage().startsWith("Unterminated")) {
					String lastRecord = jsonString.substring(jsonString.lastIndexOf('[') + 1);
					// Wrapped in RuntimeException because this method declares only IOException.
					throw new RuntimeException(new UnterminatedJsonException(lastRecord, e));
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		} catch (JsonProcessingException e) {
			// Jackson processing errors reach the caller unchanged as IOException subclasses.
			throw e;
		}
	}

	protected List<ColumnInfo> getDataColumnsInSyncOrder() {
		return dataColumnsInSyncOrder;
	}

	protected SqlSyncHelper getSqlSyncHelper() {
		return sqlSyncHelper;
	}
}
