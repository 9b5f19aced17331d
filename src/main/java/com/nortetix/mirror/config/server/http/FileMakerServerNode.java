/*
 * Provides a synchronization node for one table of a FileMaker Server database, reading and
 * writing records over HTTP through an `HttpSyncHelper`, over JDBC through a `SqlSyncHelper`, or
 * with both. The constructor decides which helpers exist: the HTTP helper only in `HttpOnly` mode,
 * and the SQL helper only when the database has a read connection. The SQL helper is adapted to
 * the FileMaker driver: it uses `ROWID` as insert order and `ROWMODID` as ETag, loads container
 * data with follow-up `GetAs` queries, and re-reads keys and stamps after inserts. Writes, deletes
 * and modification queries go to the HTTP helper when it exists, while hashing, node-id listing
 * and bulk data loading prefer the SQL helper. The JDBC calls wrapped here synchronize on the
 * database's `jdbcQueryLock`, so nodes sharing one database do not interleave statements.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.database.BlobAndMetaData2;
import com.nortetix.database.DatabaseWriter;
import com.nortetix.database.UrlBlob;
import com.nortetix.fmpjdbc.FmXmlRequest;
import com.nortetix.fmpjdbc.util.StringUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.config.server.AbstractMirrorNode;
import com.nortetix.mirror.config.server.JsonRecords;
import com.nortetix.mirror.config.server.SqlSyncHelper;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.DebugTimer;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteScanningNode;
import com.nortetix.sync.DidNotWriteFieldsException;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.HsqlSyncJoin;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeGroup;
import com.nortetix.sync.NodeIdIterator;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncChangeEvent;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WritebackMode;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public class FileMakerServerNode extends AbstractMirrorNode implements DeleteScanningNode {
	static final Logger log = Logger.getLogger(FileMakerServerNode.class.getName());
	/**
	 * Maps a lowercase file-name suffix to the four-character type code passed to `GetAs` when
	 * container data is loaded over JDBC. Unknown suffixes have no entry, and the loader then only
	 * tries the generic type for the server version.
	 */
	static final Map<String, String> suffixToFileType = new HashMap<>();

	static {
		suffixToFileType.put("jpg", "JPEG");
		suffixToFileType.put("jpeg", "JPEG");
		suffixToFileType.put("gif", "GIFf");
		suffixToFileType.put("mov", "moov");
		suffixToFileType.put("m4a", "moov");
		suffixToFileType.put("m4v", "moov");
		suffixToFileType.put("pdf", "PDF ");
		suffixToFileType.put("pct", "PICT");
		suffixToFileType.put("pict", "PICT");
		suffixToFileType.put("png", "PNGf");
		suffixToFileType.put("tif", "TIFF");
		suffixToFileType.put("tiff", "TIFF");
		suffixToFileType.put("psd", "8BPS");
	}

	private final TableConfig tableConfig;
	/**
	 * Data columns in the order used for the values arrays. `dataValuesFromResultSet` relies on
	 * this order to match array index n with the n-th column.
	 */
	final ArrayList<ColumnInfo> dataColumnsInSyncOrder;
	/**
	 * Present only when the database connection mode is `HttpOnly`; otherwise null. Each dispatch
	 * method tests this field to decide between HTTP and SQL.
	 */
	private final HttpSyncHelper httpHelper;
	/**
	 * Present only when the database has a read connection; otherwise null. At least one of the
	 * two helpers is expected to exist, because the dispatch methods call the other helper
	 * whenever one is null.
	 */
	final SqlSyncHelper sqlHelper;
	/**
	 * Name of the hub database properties, used only to build the client id.
	 */
	private final String hubDatabasePropertiesName;
	private final ForeignKeyInfo[] foreignKeys;
	private final boolean filteredByScript;
	/**
	 * Seconds of overlap added when fetching modifications, read from the shared
	 * `fmServerOverlapSeconds` setting with a default of 600; `getFetchOverlapTime` converts this
	 * value to milliseconds.
	 */
	private int clockDriftSeconds= Integer.parseInt(AppSettings.getSharedInstance().getProperty("fmServerOverlapSeconds", "600"));
	private AppSettings settings = AppSettings.getSharedInstance();
	/**
	 * Copied from the initial HTTP request's table properties in `HttpOnly` mode, and false
	 * otherwise. The SQL helper reads it on each call to decide whether a fake query is needed.
	 */
	boolean filteredByAccessPrivileges = false;

	/**
	 * Builds the helpers in order: the HTTP helper first (which also reads the filter flags), then
	 * the SQL helper, which captures the `filteredByAccessPrivileges` value that has just been
	 * set.
	 */
	public FileMakerServerNode(@NotNull final FileMakerServerDatabase db, final MirrorConfig mirrorConfig, @NotNull final TableConfig tableConfig) throws SQLException {
		super(mirrorConfig, tableConfig, db, mirrorConfig.isHub(tableConfig));
		this.tableConfig = tableConfig;
		this.dataColumnsInSyncOrder = mirrorConfig.getDataColumnsInSyncOrder(tableConfig);
		this.foreignKeys = tableConfig.getOrderedForeignKeyArray(dataColumnsInSyncOrder);
		this.hubDatabasePropertiesName = mirrorConfig.getHubDatabaseProperties().getName();
		// Column map for this table from the database; it is passed unchanged to the HTTP helper.
		final int[] columnMap = db.getColumnMaps().get(tableConfig.getTableName());
		if (db.getConnectionMode() == FileMakerServerDatabase.ConnectionMode.HttpOnly) {
			// The last argument is passed as `Integer.MAX_VALUE`. Commands are sent through the
			// database's `sendCommandToServer`, together with this node's hub flag.
			this.httpHelper = new HttpSyncHelper(tableConfig, dataColumnsInSyncOrder, columnMap, mirrorConfig, db.getSessionUid(), db, foreignKeys, this, Integer.MAX_VALUE) {
				@Override
				protected ClientResponse sendCommand(final List<MessageToClient> messages) throws DatabaseException {
					final ClientResponse result = new ClientResponse();
					result.reader = db.sendCommandToServer(messages, FileMakerServerNode.this.isHub(), db.callServer);
					return result;
				}

				@Override
				protected Object substituteContainerValueOnWrite(final Object value, final ColumnInfo column) throws DatabaseException {
					if (value instanceof BlobAndMetaData2) {
						final BlobAndMetaData2 b = (BlobAndMetaData2)value;
						try {
							// If reading the length fails, the check is skipped and the data is
							// published anyway, as the catch below notes.
							if (b.getFilename() == null && b.length()==0) {
								return "";
							}
						} catch (SQLException e) {
							// Fall through and publish the container data
						}

						final BinaryTransfer.ContainerFetchData fetchData = new BinaryTransfer.ContainerFetchData();
						fetchData.filename = b.getFilename();
						fetchData.blob = b;
						final String hostAddress = FileMakerServerNode.this.getDatabase().getServerInfo().getHostAddressForProperties(FileMakerServerNode.this.getProperties());
						return BinaryTransfer.publishContainerData(fetchData, mirrorConfig, db.getSessionUid(), hostAddress);
					} else if (value instanceof String) {
						final String s = (String)value;
						// An `ERROR~n` string reports a failed container upload. Code 100 gets a
						// message about the external data source; any other number gets a generic
						// message that includes the code. For example, `ERROR~7` gives "An error 7
						// occurred…".
						if (s.startsWith("ERROR~")) {
							final int errorCode = Integer.valueOf(s.substring("ERROR~".length()));
							if (errorCode == 100) {
								throw new MissingContainerRecordException("The MirrorSync external data source is incorrect in the offline file. Check the File->Manage->External Data Sources in the offline file and review the MirrorSync data sources.");
							} else {
								throw new MissingContainerRecordException("An error " + errorCode + " occurred while uploading container data to the MirrorSync table. Check the File->Manage->External Data Sources in the offline file and review the MirrorSync data sources.");
							}
						} else {
							return value;
						}
					} else {
						// Any other value type is rejected outright rather than written.
						throw new IllegalArgumentException("Received container value which is neither a BLOB nor a String, but a " + value.getClass() + ": " + value);
					}
				}

				@Override
				protected Object substituteContainerValueOnRead(final Object value, final ColumnInfo column, final String recordId) {
					if ("0".equals(value)) {
						return null;
					} else {
						if (value instanceof String && ((String)value).startsWith("http")) {
							final FMServerProperties sourceProperties = FileMakerServerNode.this.getProperties();
							// The value is split into lines on `¶` or carriage return. The first
							// line is discarded, and the second line is taken as the filename. If
							// the second line starts with "size:", a warning is logged, but the
							// URL is still built from that text.
							final StringTokenizer st = new StringTokenizer(((String)value).replace('¶', '\r'), "\r", false);
							st.nextToken();
							try {
								final String filename = st.nextToken();
								if (filename.startsWith("size:")) { // can't sync referenced containers
									FileMakerServerNode.log.warning("Can't sync referenced container field: RecordId " + recordId + " for column '" + column.getName() + "' in table '" + FileMakerServerNode.this.getName() + "'");
								}
								// Builds the container download path from the filename, database,
								// layout (the table name), record id and field, with the
								// repetition fixed at 1; `IOUtils.urlEncoded` fills the `%s`
								// slots.
								final String path = IOUtils.urlEncoded("/fmi/xml/cnt/%s?-db=%s&-lay=%s&-recid=%s&-field=%s(1)",
										filename,
										sourceProperties.getDatabase(),
										tableConfig.getTableName(),
										recordId,
										column.getName()
								);
								final String hostAddress = FileMakerServerNode.this.getDatabase().getServerInfo().getHostAddressForProperties(sourceProperties);
								// The host address may carry a port. For example, "fms.local:8443"
								// splits into two parts and gives port 8443, while an address
								// without a colon uses -1, the protocol's default port.
								final String[] hostAndPort = hostAddress.split(":");
								final URL url;
								if (hostAndPort.length == 2) {
									url = new URL(
											(sourceProperties.isSsl() ? "https" : "http"),
											hostAndPort[0],
											Integer.valueOf(hostAndPort[1]),
											path);
								} else {
									url = new URL(
											(sourceProperties.isSsl() ? "https" : "http"),
											hostAddress,
											-1,
											path);
								}

								// The BLOB opens the URL only when its stream is requested, using
								// the source's username and password.
								final Blob blob = new UrlBlob(url, sourceProperties.getUsername(), sourceProperties.getPassword()) {
									@Override
									public InputStream getBinaryStream() throws SQLException {
										try {
											return super.getBinaryStream();
										} catch (SQLException e) {
											// A "The requested resource" failure is rethrown with
											// the filename, field, layout, record id and database.
											// The original exception is kept as the cause. Other
											// failures are rethrown unchanged.
											if (e.getMessage().contains("The requested resource")) {
												// Could not read container data
												final SQLException sqle = new SQLException("The container data '" + filename + "' could not be retrieved from FileMaker for field '" + column.getName() + "' on layout '" + tableConfig.getTableName() + "' for record id '" + recordId + "' in database '" + sourceProperties.getDatabase() + "'. Check to make sure that the field exists on the layout, and that it is NOT in table view.", e.getSQLState(), e.getErrorCode());
												sqle.initCause(e);
												throw sqle;
											} else {
												throw e;
											}
										}
									}

									@Override
									protected URLConnection openConnection() throws IOException {
										final URLConnection result = super.openConnection();
										if (result instanceof HttpsURLConnection) {
											((HttpsURLConnection)result).setSSLSocketFactory(FmXmlRequest.fmiSocketFactory);
											((HttpsURLConnection)result).setHostnameVerifier(FmXmlRequest.fmiHostnameVerifier);
										}
										return result;
									}
								};
								// The metadata argument is null; only the BLOB and the filename
								// are carried.
								return new BlobAndMetaData2(blob, filename, null);
							} catch (MalformedURLException e) {
								throw new RuntimeException(e);
							}
						} else {
							return super.substituteContainerValueOnRead(value, column, recordId);
						}
					}
				}

				@Override
				protected boolean isSeparateFetchRequiredForContainers() {
					return FileMakerServerNode.this.sqlHelper != null;
				}
			};

			// The initial HTTP request must contain this table, because its properties are read
			// without a null check.
			final TableProperties tableProperties = db.getInitialRequest().tables.get(getTableConfig().getTableName());
			this.filteredByScript = tableProperties.isFilteredByScript();

			this.filteredByAccessPrivileges = tableProperties.isFilteredByAccessPrivileges();
		} else {
			this.httpHelper = null;
			this.filteredByScript = false;

			this.filteredByAccessPrivileges = false;
		}

		// Without a read connection, no SQL helper is created, and every SQL path falls back to
		// HTTP.
		if (db.getReadConnection() == null) {
			this.sqlHelper = null;
		} else {
			final Connection writeConnection;
			// The write connection is skipped when the adjusted sync direction is not writeable
			// and either no writeback column is configured or this node is the hub. A spoke with a
			// writeback column still needs to write, even for a read-only direction.
			if (!mirrorConfig.getSyncDirectionAdjusted(getTableConfig(), isHub()).isWriteable() && (getTableConfig().getWriteback() == null || isHub())) {
				writeConnection = null;
				log.config((isHub() ? "Hub" : "Spoke") + " node " + getName() + " is not writeable; no writeConnection will be opened.");
			} else {
				writeConnection = getDatabase().getWriteConnection();
			}
			// Adapts `SqlSyncHelper` to the FileMaker JDBC driver. It shares the database's read
			// connection and executors and uses the write connection chosen above, which may be
			// null.
			this.sqlHelper = new SqlSyncHelper(db.getReadConnection(), writeConnection, tableConfig, dataColumnsInSyncOrder, mirrorConfig, db, foreignKeys, this, db.getReadExecutor(), db.getWriteExecutor()) {
				// Select prefix used to re-read inserted rows. Its six columns, in order, are:
				// pk1, pk2, `ROWMODID`, creation stamp, writeback value and `ROWID`.
				// `createInsertResults` reads them by these positions.
				private final String fetchAfterWriteSql;

				{
					if (writeConnection == null) {
						fetchAfterWriteSql = null;
					} else {
						final String pk1ColumnName = quotedFieldName(tableConfig.getPrimaryKey1());
						// Optional columns are replaced by the literal `''`. This keeps the column
						// count and positions fixed whether or not the table has a second key, a
						// creation stamp or a writeback column.
						final String pk2ColumnName = tableConfig.getPrimaryKey2() == null ? "''" : quotedFieldName(tableConfig.getPrimaryKey2());
						final String creationStampName = tableConfig.getCreationTimestampColumn() == null ? "''" : quotedFieldName(tableConfig.getCreationTimestampColumn());
						final String writebackColumnName = tableConfig.getWriteback() == null ? "''" : quotedFieldName(tableConfig.getWriteback());
						fetchAfterWriteSql = "SELECT "
								+ pk1ColumnName
								+ ", " + pk2ColumnName
								+ ", ROWMODID"
								+ ", " + creationStampName
								+ ", " + writebackColumnName
								+ ", ROWID"
								+ " FROM " + quotedTableName() + " WHERE ";
						final String sql = fetchAfterWriteSql + "ROWID=?";
						try {
							// Preparing and immediately closing a test statement checks the table
							// and columns when the helper is built. A bad configuration therefore
							// fails here, before any insert.
							writeConnection.prepareStatement(sql).close();
						} catch (SQLException e) {
							SQLException rethrow = new SQLException(e.getMessage() + " / SQL: " + sql, e.getSQLState(), e.getErrorCode(), e);
							// Error code 27026 gets a message about the xDBC extended privilege.
							// The wrapped exception that carries the SQL is kept as the cause.
							if (e.getErrorCode() == 27026) {
								rethrow = new SQLException("MirrorSync could not use xDBC to access table '" + FileMakerServerNode.this.getName() + "'. In the file where the base table is stored, make sure that the fmxdbc extended privilege is enabled for username '" + FileMakerServerNode.this.getProperties().getUsername() + "'", e.getSQLState(), e.getErrorCode(), rethrow);
							}
							throw rethrow;
						}
					}
				}

				@Override
				public void close() {
				}

				@Override
				protected String getETagColumn() {
					return db.getServerInfo().getFmVersion() >= 14 ? "ROWMODID" : null;
				}

				@Override
				@Nullable
				protected String getInsertOrderColumn() {
					// The internal `ROWID` serves as insert order. Bulk loading and container
					// loading later use it to address rows.
					return "ROWID";
				}

				@Override
				protected boolean isValidationError(final SQLException e) {
					return FileMakerDatabaseV6.isErrorTemporary(e.getErrorCode());
				}

				@Override
				protected boolean isFakeQueryNeeded() {
					return filteredByAccessPrivileges;
				}

				// Serializes JDBC access and reports known FileMaker errors in more detail
				@Override
				public SyncObjectStream getModificationsSince(final long timeInMilliseconds, final boolean includeEtag, final boolean includeData, final boolean applyFilter) throws DatabaseException, AbortException {
					try {
						try {
							synchronized(FileMakerServerNode.this.getDatabase().jdbcQueryLock) {
								return super.getModificationsSince(timeInMilliseconds, includeEtag, includeData, applyFilter);
							}
						} catch (final DatabaseException e) {
							// An "Index:" failure from the FileMaker JDBC driver is rethrown with
							// the localized too-large-text message for this table.
							if(e.getMessage().startsWith("[FileMaker][FileMaker JDBC] Index: ")) {
								final String msg = MessageFormat.format(ResourceBundle.getBundle("com.nortetix.strings").getString("fmServerInfo.warning.TextTooLarge"), FileMakerServerNode.this.getName());
								throw new DatabaseException(msg, e);
							} else if ("FileMaker error".equals(e.getMessage())
									&& e.getCause() instanceof SQLException
									&& ((SQLException)e.getCause()).getErrorCode() == 101) {
								// Error 101 wrapped as "FileMaker error" starts the corrupt-record
								// diagnosis below. This block never returns normally: it ends in a
								// `DatabaseException` or a wrapped `SQLException`, and other
								// errors are rethrown unchanged at the end.
								log.warning("There are one or more corrupt records in table '" + FileMakerServerNode.this.toString() + "'. We will attempt to do more detailed queries to find the corrupt record IDs");
								// The read connection is shared by every node of the database and stays open
								Connection connection = FileMakerServerNode.this.getDatabase().getReadConnection();
								{
									// Try issuing the separate queries for debugging purposes
									StringBuilder sql = new StringBuilder("SELECT " + quotedFieldName(tableConfig.getPrimaryKey1()) + " FROM " + quotedTableName());
									appendCustomFilter(sql, tableConfig, getFilterUsername(), getFilterUserToken());
									// A negative time means "all records", so no modification-time
									// condition or parameter is added. This matches the filtering
									// of the main query.
									final boolean filterByTimestamp = timeInMilliseconds > -1L;
									if (filterByTimestamp) {
										sql.append(" " + getSearchQualifierKeyword(tableConfig) + " " + quotedFieldName(tableConfig.getModTimeColumn()) + " >= ?");
									}
									// Two queries with the same filter are built: one returns
									// primary keys and the other returns `ROWID`s. Their rows are
									// compared position by position.
									try (PreparedStatement pkStatement = connection.prepareStatement(sql.toString())) {
										if (filterByTimestamp) {
											pkStatement.setTimestamp(1, new Timestamp(timeInMilliseconds));
										}
										sql = new StringBuilder("SELECT ROWID FROM " + quotedTableName());
										appendCustomFilter(sql, tableConfig, getFilterUsername(), getFilterUserToken());
										if (filterByTimestamp) {
											sql.append(" " + getSearchQualifierKeyword(tableConfig) + " " + quotedFieldName(tableConfig.getModTimeColumn()) + " >= ?");
										}
										try (PreparedStatement rowIdStatement = connection.prepareStatement(sql.toString())) {
											if (filterByTimestamp) {
												rowIdStatement.setTimestamp(1, new Timestamp(timeInMilliseconds));
											}
											log.info("nodeId select SQL: " + pkStatement.toString() + "\nROWID select SQL: " + rowIdStatement.toString());
											// Repeats until both result sets end at the same row.
											// If one ends early (for example, when records change
											// during the scan), the counts differ, a warning is
											// logged, and both queries are re-run.
											for (;;) {
												List<String> corruptRecIds = new LinkedList<>();
												ResultSet pkRs = pkStatement.executeQuery();
												ResultSet rowIdRs = rowIdStatement.executeQuery();
												int pkCount = 0;
												int rowIdCount = 0;
												for (boolean next, rowIdNext;;) {
													next = pkRs.next();
													rowIdNext = rowIdRs.next();
													if (next && rowIdNext) {
														pkCount++;
														rowIdCount++;
														Object pk = pkRs.getObject(1);
														// A null primary key marks the row as corrupt, and
														// its `ROWID` from the parallel result set is
														// collected for the report.
														if (pk == null || pkRs.wasNull()) {
															String rowId = rowIdRs.getString(1);
															corruptRecIds.add(rowId);
														}
													} else {
														// Both sets ended together, so the scan is complete.
														// The table is reported as damaged, with the corrupt
														// `ROWID`s and both counts.
														if (!(next || rowIdNext)) {
															throw new DatabaseException("Table '" + FileMakerServerNode.this.toString() + "' is damaged and cannot be read using SQL statements. Either restore from a backup, recover the database, or delete the corrupted records. Corrupt record IDs: " + corruptRecIds + ". PK count: " + pkCount + " / recId count: " + rowIdCount);
														}
														// Only one side still had a row; it is counted
														// before the retry is logged.
														if (next) pkCount++;
														if (rowIdNext) rowIdCount++;
														log.warning("Getting non-matching counts for recIds (" + rowIdCount + ") and primary keys (" + pkCount + "). Will try again.");
														break;
													}
												}
											}
										}
									}
								}
							}
							throw e;
						}
					} catch (SQLException e) {
						throw new DatabaseException(e);
					}
				}

				@Override
				protected ResultSet fetchModifiedRows(final Connection readConnection, final Timestamp[] params, String sql) throws SQLException {
					final int mark1 = sql.indexOf(" >= ?");
					if (mark1 != -1 && params.length == 1) {
						// `SimpleDateFormat` formats in the JVM's default time zone. The literal
						// has no milliseconds, so fractions of a second are dropped.
						final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						final String formattedTimestamp = "TIMESTAMP '" + format.format(params[0]) + "'";
						sql = sql.replace(" >= ?", " >= " + formattedTimestamp);
					}
					final Statement statement = readConnection.createStatement();
					log.info("Select SQL for " + FileMakerServerNode.this.getName() + ": " + sql);
					// A fetch size of 1000 rows is requested per round trip. The statement is not
					// closed here; the returned `ResultSet` still depends on it.
					statement.setFetchSize(1000);
					return statement.executeQuery(sql);
				}

				@Override
				public long getAllRecordCountFiltered() throws DatabaseException, AbortException {
					synchronized(db.jdbcQueryLock) {
						return super.getAllRecordCountFiltered();
					}
				}

				@Override
				protected String getColumnForSelect(final ColumnInfo field, final Integer repetition) throws SQLException {
					String result = super.getColumnForSelect(field, repetition);
					if (field.isBinary()) {
						String fieldResultName = field.getName();
						// Repetitions are 0-based here but 1-based in the alias. For example,
						// repetition 0 of "photo" is aliased as "photo_1".
						if (repetition != null) {
							fieldResultName = fieldResultName + "_" + (repetition+1);
						}
						final String quotedFieldResultName = FileMakerServerNode.this.getDatabase().quoteIdentifier(quoteString, null, fieldResultName, null);
						result = "CAST(" + result + " AS VARCHAR(1000))" + " AS " + quotedFieldResultName;
					}
					return result;
				}

				@Override
				protected String getFilterUserToken() {
					return FileMakerServerNode.this.getDatabase().getUserInfo().usertoken;
				}

				@Override
				protected String getFilterUsername() {
					return FileMakerServerNode.this.getDatabase().getUserInfo().username;
				}

				// Returns null for record IDs that can't be read as a Long
				@Override
				protected Long getInsertOrder(final ResultSet rs) throws SQLException {
					// Reads the insert order from the aliased `MirrorSync_InsertOrder` column.
					String stringResult = rs.getString("MirrorSync_InsertOrder");
					// Values starting with "RID_!" have no numeric insert order, so null is
					// returned; null also disables the ETag in `getETag`.
					if (stringResult.startsWith("RID_!")) {
						return null;
					}
					try {
						return Long.valueOf(stringResult);
					} catch (NumberFormatException e) {
						log.log(Level.WARNING, "Could not parse '" + stringResult + "' as a Long record id", e);
						return null;
					}
				}

				@Override
				protected boolean isOnlyLocalTimeSupported(final ResultSet rs) {
					return true;
				}

				@Override
				protected PreparedStatement prepareStatement(final Connection connection, String sql, @Nullable final Object[] params) throws SQLException {
					// The FileMaker JDBC driver can throw a NullPointerException here, e.g. after a network disruption
					final long start = System.currentTimeMillis();
					try {
						// Catches only `NullPointerException`, and times how long the failing
						// prepare took.
						return super.prepareStatement(connection, sql, params);
					} catch (NullPointerException e) {
						final long duration = System.currentTimeMillis() - start;
						final String msg = "Error when preparing statement for connection " + connection + " with database " + FileMakerServerNode.this.getDatabase() + ".\nTime before error was thrown: " + duration + " milliseconds\nFailing SQL:\n" + sql;
						if (params != null) {
							sql = sql + "\nParams: " + Arrays.asList(params);
						}
						log.log(Level.WARNING, msg);
						// A failure after more than 5000 ms is reported as a network disruption
						// `SQLException`. A faster failure rethrows the original
						// `NullPointerException`.
						if (duration > 5000L) {
							throw new SQLException("A network disruption occurred when communicating with " + FileMakerServerNode.this.getDatabase().getDescription() + ". Make sure that the network connection is working properly between MirrorSync and the FileMaker Server, then try the sync again. If it still does not work, stop and start the application server using the 360Works Admin tool.", e);
						}
						throw e;
					}
				}

				@Override
				public void insert(final List<WriteOperation> inserts, final OperationCallback callback, final boolean skipWritebackValue) throws AbortException {
					synchronized (db.jdbcQueryLock) {
						super.insert(inserts, callback, skipWritebackValue);
					}
				}

				@Override
				public void update(final List<WriteOperation> updates, WritebackMode writebackMode, final OperationCallback callback) {
					synchronized (db.jdbcQueryLock) {
						super.update(updates, writebackMode, callback);
					}
				}

				@Override
				protected boolean batchUpdatesSupported() {
					// FM JDBC doesn't currently do batched updates when uploading containers.
					return !FileMakerServerNode.this.hasBinaryColumns();
				}

				@Override
				public Object convertValueToNode(final String sourceNodeId, final ColumnInfo columnInfo, final Object value) throws DatabaseException {
					Object result = value;
					if (((result instanceof Float) || (result instanceof Double)) && columnInfo.isNumber()) {
						// Allow converting a floating point value to an integer
						if (Math.ceil(((Number)result).doubleValue()) == ((Number)result).doubleValue()) {
							// For example, 3.0 becomes the Integer 3, while 3.5 stays a Double.
							// Values larger than int range are narrowed by `intValue`.
							return ((Number)result).intValue();
						}
					} else if (columnInfo.isBinary() && result instanceof String) {
						// Handle container fields; the "value" for these has actually stored a temporary container record ID
						try {
							final String stringValue = (String)result;
							// Upload error codes are handled the same way as in the HTTP write
							// path: code 100 points to the external data source, and other codes
							// are named in the message.
							if (stringValue.startsWith("ERROR~")) {
								final int errorCode = Integer.valueOf(stringValue.substring("ERROR~".length()));
								if (errorCode == 100) {
									throw new MissingContainerRecordException("The MirrorSync external data source is incorrect in the offline file. Check the File->Manage->External Data Sources in the offline file and review the MirrorSync data sources.");
								} else {
									throw new MissingContainerRecordException("An error " + errorCode + " occurred while uploading container data to the MirrorSync table. Check the File->Manage->External Data Sources in the offline file and review the MirrorSync data sources.");
								}
							} else if (StringUtils.isEmpty(stringValue)) {
								// A blank id is logged and turned into null, so the container is
								// written empty.
								final String msg = "Container field '" + columnInfo.getName() + "' from source nodeId '" + sourceNodeId + "' in table " + FileMakerServerNode.this.getName() + " has a blank value. It should always either be '0' or it should be raw BASE64 data. Contact 360Works support for help.";
								log.warning(msg);
								result = null;
							} else {
								// The record ID is put into the SQL as a numeric literal
								if (!stringValue.matches("-?\\d+(\\.\\d+)?")) {
									throw new SQLException("Invalid container record ID '" + stringValue + "'");
								}
								// Runs two queries against the temporary container table: the
								// first reads the filename as text, and the second reads the
								// binary data with `GetAs` type 'MAIN'. The record id is inserted
								// as a literal, so it must pass the numeric check above.
								final Callable<BlobAndMetaData2> callable = new Callable<BlobAndMetaData2>() {
									@Override
									public BlobAndMetaData2 call() throws SQLException, DatabaseException {
										try (Statement stmt = getReadConnection().createStatement()) {
											// Get filename
											ResultSet rs = stmt.executeQuery("SELECT CAST(container AS VARCHAR(1000)) FROM MirrorSync WHERE \"id\"=" + stringValue);
											final String filename;
											try {
												if (rs.next()) {
													filename = rs.getString(1);
												} else {
													throw new MissingContainerRecordException("There is no container record in the MirrorSync table with ID '" + stringValue + "'. Check the File->Manage->External Data Sources in the offline file and review the MirrorSync data sources.");
												}
											} finally {
												rs.close();
											}

											// Get binary data
											rs = stmt.executeQuery("SELECT GetAs(\"container\", 'MAIN') FROM MirrorSync WHERE \"id\"=" + stringValue);
											// The second query is assumed to return a row, because
											// the first query found one for the same id.
											try {
												rs.next();
												final Blob blob = rs.getBlob(1);
												try {
													// Calling `length()` probes the BLOB; the driver's
													// `NullPointerException` here is turned into a
													// missing-record error.
													blob.length();
													return new BlobAndMetaData2(blob, filename, null);
												} catch (NullPointerException e) {
													// The driver throws a NullPointerException for an invalid container record
													throw new MissingContainerRecordException("The temporary container record in the MirrorSync table with ID '" + stringValue + "' was invalid. Try the sync again with a better network connection, and if that fails, remove the MirrorSync external data sources and re-paste the MirrorSync script steps.");
												}
											} finally {
												rs.close();
											}
										}
									}
								};
								try {
									// The callable runs through the helper's SQL task runner. An
									// abort becomes an `SQLException`, which the catch below logs
									// and turns into a null value.
									return runSqlTaskThrowDatabaseException(callable, false);
								} catch (AbortException e) {
									throw new SQLException(e);
								}
							}
						} catch (MissingContainerRecordException e) {
							// Missing-record errors propagate to the caller, while other SQL
							// failures are logged and give a null container value.
							throw e;
						} catch (SQLException e) {
							log.log(Level.WARNING, "Could not retrieve container value from MirrorSync table, will return null value. Column: " + columnInfo + ", id: " + value + ", sourceNodeId: " + sourceNodeId, e);
							result = null;
						}
					}
					return super.convertValueToNode(sourceNodeId, columnInfo, result);
				}

				@Override
				public DatabaseWriter createWriter(final DatabaseWriter.OperationType operationType, final boolean preserveNodeIds) {
					final DatabaseWriter result = super.createWriter(operationType, preserveNodeIds);
					// Writers created in `JdbcOnly` mode are flagged for the FileMaker JDBC
					// driver.
					if (FileMakerServerNode.this.getDatabase().getConnectionMode() == FileMakerServerDatabase.ConnectionMode.JdbcOnly) {
						result.setFileMakerJDBC(true);
					}
					return result;
				}

				@Override
				protected void appendTempResults(final Statement ps, final List<WriteOperation> writeBatch, final ArrayList<Object> tempWriteResults, final List<String> customPkValues, final boolean insert) throws DatabaseException {
					try {
						if (customPkValues == null) {
							// FileMaker's JDBC driver only supports getGeneratedKeys for a single row
							if (writeBatch.size() > 1) {
								throw new IllegalArgumentException("WriteBatch size is " + writeBatch.size() + ", but FileMaker's JDBC driver only supports a single row for getGeneratedKeys.");
							}
							// The single generated key is read as a long and recorded as the
							// `ROWID` of the new row.
							final ResultSet keys = ps.getGeneratedKeys();
							keys.next();
							final long rowId = keys.getLong(1);
							tempWriteResults.add(rowId);
						} else {
							// With custom primary keys, the supplied values are added in order
							// instead of generated keys.
							tempWriteResults.addAll(customPkValues);
						}
					} catch (final SQLException e) {
						throw new DatabaseException(e);
					}
				}

				@Override
				protected void createInsertResults(final List<WriteOperation> writeBatch, final OperationCallback callback, final List<DidNotWriteFieldsException> fieldsExceptions, final List<?> tempWriteResults, final DebugTimer dt) {
					// An insert that reaches this point needs the write connection, because the
					// inserted rows are re-read through it.
					if (writeConnection == null) {
						throw new IllegalStateException("writeConnection is null, but records were inserted");
					}
					dt.markTime("Generate metadata query SQL for " + writeBatch.size() + " write operations");
					int n = -1;
					// Builds one query for the whole batch by adding an OR condition per row. For
					// example, `ROWID`s 12 and 15 give "… WHERE (ROWID=12) OR (ROWID=15)".
					final StringBuilder sql = new StringBuilder(fetchAfterWriteSql.length() + writeBatch.size() * 20);
					sql.append(fetchAfterWriteSql);
					String delim = "";
					final Map<Long, WriteOperation> rowIdToWriteOperation = new LinkedHashMap<>(writeBatch.size());
					// Temporary results must be parallel to the write batch, one per operation,
					// because they are matched by index.
					if (writeBatch.size() != tempWriteResults.size()) {
						throw new IllegalStateException("writeBatch has " + writeBatch.size() + " elements, but tempWriteResults has " + tempWriteResults.size() + " elements.");
					}
					for (final WriteOperation write : writeBatch) {
						n++;
						final Object tempResult = tempWriteResults.get(n);
						// A `Long` entry is a `ROWID` to re-read. A `DidNotWriteRecordException`
						// entry reports a failed write to the callback at once. Any other entry is
						// rejected.
						if (tempResult instanceof Long) {
							final Long rowId = (Long)tempResult;
							sql.append(delim).append("(ROWID=" + rowId + ")");
							delim = " OR ";
							rowIdToWriteOperation.put(rowId, write);
						} else if (tempResult instanceof DidNotWriteRecordException) {
							callback.operationDidExecute(new InsertResult(write, (DidNotWriteRecordException)tempResult));
						} else {
							throw new IllegalStateException("Found an unexpected object in tempWriteResults: " + tempResult);
						}
					}

					// If every row failed, no `ROWID` condition was added, and the query is
					// skipped.
					if (!rowIdToWriteOperation.isEmpty()) {
						try {
							dt.markTime("Run metadata query");
							try (Statement statement = writeConnection.createStatement()) {
								try (ResultSet rs = statement.executeQuery(sql.toString())) {
									dt.markTime("Generate results from metadata and trigger callbacks");
									while (rs.next()) {
										String nodeId = rs.getString(1);
										if (nodeId == null) {
											throw new IllegalStateException("Received an empty nodeId after inserting a record. SQL: " + sql.toString());
										}
										// A compound key is joined as pk1~pk2. For example, keys
										// "A1" and "7" give the node id "A1~7".
										if (tableConfig.getPrimaryKey2() != null) {
											nodeId = nodeId + '~' + rs.getString(2);
										}
										final String etag = rs.getString(3);
										final Timestamp timestamp = rs.getTimestamp(4);
										// A missing creation timestamp is reported as -1.
										final long creationStamp = timestamp == null ? -1 : timestamp.getTime();
										final Object writebackValue = rs.getObject(5);
										final long rowId = rs.getLong(6);
										// Rows are matched back to their write operations by
										// `ROWID`, so the order of the query results does not
										// matter.
										final WriteOperation write = rowIdToWriteOperation.get(rowId);
										callback.operationDidExecute(new InsertResult(write, nodeId, etag, -1, writebackValue, rowId, creationStamp, true, fieldsExceptions));
									}
								}
							}
						} catch (SQLException e) {
							// If the re-read query fails, a failed result carrying the SQL error
							// code is reported for every operation in the batch.
							for (final WriteOperation write : writeBatch) {
								callback.operationDidExecute(new InsertResult(write, new DidNotWriteRecordException(true, e.getErrorCode(), e)));
							}
						}
					}
				}

				@Override
				public void getSyncObjects(final LinkedHashMap<String, SyncObject> nodeIds, final boolean applyFilter) throws DatabaseException, AbortException {
					synchronized (db.jdbcQueryLock) {
						super.getSyncObjects(nodeIds, applyFilter);
					}
				}

				@Override
				public void deleteAll(final Connection connection) throws AbortException {
					synchronized (db.jdbcQueryLock) {
						super.deleteAll(connection);
					}
				}

				@Override
				public void delete(final List<DeleteOperation> deletions, final OperationCallback callback) {
					synchronized (db.jdbcQueryLock) {
						super.delete(deletions, callback);
					}
				}

				@Override
				protected String getETag(final ResultSet rs, final Long insertOrder) throws SQLException {
					// No ETag without an insert order
					if (insertOrder == null) {
						return null;
					}

					String result = super.getETag(rs, insertOrder);
					// The ETag must parse as a long. Values 0 to 3 are interned, so the many
					// records with a low modification count share one string.
					final long modCount = Long.valueOf(result);
					// Use cached strings for common small values
					if (modCount >= 0 && modCount <= 3) {
						result = result.intern();
					}
					return result;
				}

				@Override
				public TimeZone getTimeZoneOverride() {
					// Uses the time zone recorded in `JsonRecords.fmsUsersTimeZone` when it has
					// been set.
					final TimeZone fmsTimeZone = JsonRecords.fmsUsersTimeZone;
					if (fmsTimeZone == null) {
						// Fall back to the server's default time zone
						return TimeZone.getDefault();
					} else {
						return fmsTimeZone;
					}
				}

				@NotNull
				@Override
				public Object[] dataValuesFromResultSet(ResultSet rs, Long insertOrder, Calendar calendar) throws DatabaseException {
					// Replaces each container column's text value (from the `VARCHAR` cast in
					// `getColumnForSelect`) with its binary data. Each container is loaded with a
					// separate `GetAs` query by `ROWID` on a statement opened from the same
					// connection as the result set.
					final Object[] data = super.dataValuesFromResultSet(rs, insertOrder, calendar);
					try {
						// Rows without an insert order cannot be addressed by `ROWID`, so their
						// container text is left as read.
						if (FileMakerServerNode.this.hasBinaryColumns() && insertOrder != null) {
							try (Statement containerStmt = rs.getStatement().getConnection().createStatement()) {
								if (sqlHelper == null) {
									// Nothing to load
								} else {
									int n = -1;
									for (final ColumnInfo column : FileMakerServerNode.this.dataColumnsInSyncOrder) {
										n++;
										if (!column.isBinary()) {
											continue;
										}

										final String containerFilename;
										if (data[n] == null) {
											containerFilename = null;
										} else {
											containerFilename = String.valueOf(data[n]);
										}
										// A null, empty or "?" text means the container is empty,
										// so the value becomes null.
										if (containerFilename == null || "?".equals(containerFilename) || containerFilename.isEmpty()) {
											// Skip over containers without data
											data[n] = null;
										} else {
											final boolean allElementsAreEmpty;
											// A repeating container arrives as a collection; if
											// every element is null, the value is left as it is
											// and nothing is fetched.
											if (data[n] instanceof Collection) {
												boolean anyElementsAreNotEmpty = false;
												for (Object o : (Collection)data[n]) {
													if (o != null) {
														anyElementsAreNotEmpty = true;
														break;
													}
												}
												allElementsAreEmpty = !anyElementsAreNotEmpty;
											} else {
												allElementsAreEmpty = false;
											}
											if (allElementsAreEmpty) {
												// Skip over containers without data
											} else {
												// Attempt to guess at the container's data format based on the container's filename
												String containerFilename2 = containerFilename;
												// A multi-line reference that starts with "size:"
												// takes its filename from the second line, after an
												// "image:" prefix. Otherwise the first line is used.
												// For example, "size:10,10\rimage:a.png" yields
												// "a.png".
												if (containerFilename2.indexOf('\r') != -1) {
													String[] lines = containerFilename2.split("\r");
													if (lines.length != 0) {
														if (lines[0].startsWith("size:")) {
															containerFilename2 = lines[1].substring("image:".length());
														} else {
															containerFilename2 = lines[0];
														}
													}
												}
												if (containerFilename2.startsWith("remote:")) {
													// Only the filename is needed
													containerFilename2 = containerFilename2.substring("remote:".length());
												}

												final List<String> filetypesToTry = new ArrayList<>(2);
												// The suffix is the text after the last dot,
												// lowercased and trimmed. For example, "Photo.JPG"
												// gives "jpg" and type "JPEG". A name without a dot
												// uses the whole name as the suffix.
												final String suffix = containerFilename2.substring(containerFilename2.lastIndexOf('.') + 1).toLowerCase().trim();
												String filetype = suffixToFileType.get(suffix);
												if (filetype != null) {
													filetypesToTry.add(filetype);
												}
												// A generic type is always tried last: "FILE" for
												// servers before version 13, and "MAIN" otherwise.
												// "Photo.JPG" on version 13 therefore tries "JPEG",
												// then "MAIN".
												if (FileMakerServerNode.this.getDatabase().getFmVersion() < 13) {
													filetypesToTry.add("FILE");
												} else {
													filetypesToTry.add("MAIN");
												}

												boolean problem = false;
												boolean foundData = false;
												// Try each filetype until we find data: first the one matching the suffix, then 'FILE' (before FileMaker 13) or 'MAIN'.
												for (String eachFileType : filetypesToTry) {
													// The query uses the table occurrence name and the
													// insert order as `ROWID` to pick the exact row.
													final String containerSql = "SELECT GetAs(\"" + column.getName() + "\", '" + eachFileType + "') FROM \"" + tableConfig.getTableOccurrenceName() + "\" WHERE ROWID=" + insertOrder;
													log.fine("Load container data for column '" + column.getName() + "' in table '" + FileMakerServerNode.this.getName() + "' for ROWID " + insertOrder + ": " + containerSql);
													final ResultSet rs1 = containerStmt.executeQuery(containerSql);
													try {
														rs1.next();
														Blob blob = rs1.getBlob(1);
														try {
															// `length()` probes whether the driver actually
															// returned data.
															blob.length();
														} catch (NullPointerException e) {
															// The driver may throw a NullPointerException when there is no data; treat it as empty
															blob = null;
														}
														// A null result stops the search with a logged
														// problem for a movie type, for the generic type, or
														// when the container text starts with "remote:". In
														// any other case the next type is tried.
														if (blob == null) {
															if ("moov".equals(eachFileType)) {
																log.log(Level.WARNING, "Cannot fetch movie '" + containerFilename2 + "' from the server for Row ID " + insertOrder + ", because movies are always stored as a reference. " + containerSql);
																problem = true;
																break;
															} else if ("MAIN".equals(eachFileType) || "FILE".equals(eachFileType)) {
																log.log(Level.WARNING, "Blob contained no binary data: " + data[n] + " in Row ID " + insertOrder + ". Text/Numerical data in container fields is not supported.\nSQL: " + containerSql);
																problem = true;
																break;
															} else if (String.valueOf(data[n]).startsWith("remote:")) {
																log.log(Level.WARNING, "Container field contained no data; it looks like an externally stored container that is missing the external file. Row ID: " + insertOrder + "; Text data: " + data[n] + "\nSQL: " + containerSql);
																problem = true;
																break;
															}
															// Otherwise, try the next file type
														} else {
															data[n] = new BlobAndMetaData2(blob, containerFilename2, null);
															foundData = true;
															break;
														}
													} finally {
														rs1.close();
													}
												}
												// If no type produced data, the value becomes null.
												// A `DatabaseException` is thrown only when no
												// specific problem was logged.
												if (!foundData) {
													data[n] = null;
													if (!problem) { // a known problem was already logged
														throw new DatabaseException("Could not fetch container data for " + containerFilename2 + " in column " + column.getName() + " in Row ID " + insertOrder + "; JDBC driver returned null for that column.");
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (SQLException e) {
						// Any SQL failure while loading containers is wrapped, and the whole row
						// then fails.
						throw new DatabaseException(e);
					}
					return data;
				}
			};
		}
	}

	@Override
	@NotNull
	public FileMakerServerDatabase getDatabase() {
		// The constructor receives a `FileMakerServerDatabase`, which is what makes this cast
		// hold.
		return (FileMakerServerDatabase)super.getDatabase();
	}

	final FMServerProperties getProperties() {
		return getDatabase().getProperties();
	}

	public void connect() throws SQLException {
		// Nothing needed
	}

	@Override
	public void close() throws IOException {
		// Closes whichever helpers exist. The SQL helper's `close` is overridden to do nothing, so
		// the shared connections stay open.
		if(httpHelper != null){
			httpHelper.close();
		}
		if(sqlHelper != null){
			sqlHelper.close();
		}
	}

	@Override
	public String hashForDataObject(@NotNull final Object data, final boolean fromThisNode, final String sourceNodeId, final boolean logStringValues) {
		// Unlike the write methods, hashing prefers the SQL helper whenever it exists, even in
		// `HttpOnly` mode.
		if(sqlHelper == null){
			return httpHelper.hashForDataObject(data, fromThisNode, sourceNodeId, logStringValues);
		}
		return sqlHelper.hashForDataObject(data, fromThisNode, sourceNodeId, logStringValues);
	}


	@Override
	public int getFetchOverlapTime() {
		// Converts the configured seconds to milliseconds; the default of 600 s gives 600000 ms.
		return clockDriftSeconds * 1000; //ms
	}

	@Override
	public SyncObjectStream getModificationsSince(final long timeInMilliseconds, final String lastSyncToken, final boolean includeEtag, final boolean includeData, final boolean applyFilter) throws DatabaseException, AbortException {

		SyncObjectStream result;
		// Without HTTP, the SQL helper runs the query. With HTTP, `checkIfQueryIsNeeded` may
		// return a stream directly, and a full HTTP query runs only when it returns null.
		if(httpHelper == null){
			result = sqlHelper.getModificationsSince(timeInMilliseconds, includeEtag, includeData, applyFilter);
		} else {
			result = httpHelper.checkIfQueryIsNeeded(timeInMilliseconds);
			if(result == null){
				result = httpHelper.getModificationsSince(timeInMilliseconds, includeEtag, includeData);
			}
		}
		return result;
	}

	@Override
	public void getSyncObjects(@NotNull final LinkedHashMap<String, SyncObject> nodeIds, final boolean includeData, final boolean applyFilter) throws DatabaseException, AbortException {
		if(httpHelper == null){
			sqlHelper.getSyncObjects(nodeIds, applyFilter);
		} else {
			// The HTTP helper takes `includeData` for two of its parameters and `false` for a
			// third.
			httpHelper.getSyncObjects(nodeIds, includeData, includeData, false, applyFilter);
		}
	}

	@Override
	public void loadEventData(final Collection<SyncChangeEvent> objects, @Nullable NodeGroup nodeGroup, @NotNull HsqlSyncJoin syncJoin, boolean isSkippingFieldsAllowed) throws DatabaseException, AbortException {
		final long startTime = System.currentTimeMillis();
		boolean didLoadWithJdbc = false;
		// Sync objects are taken from the events, so setting data on them below fills in the
		// events' objects.
		final List<SyncObject> objectsList = objects.stream().map(SyncChangeEvent::getSyncObject).collect(Collectors.toList());

		final boolean useTemporaryRecords;
		// Temporary records are used only for HTTP loading of container tables, when some other
		// remote node in the group reports a client version below 2.0097. The version is parsed as
		// a `Float`.
		if (!hasBinaryColumns() || nodeGroup == null) {
			useTemporaryRecords = false;
		} else {
			boolean foundOldClients = false;
			for(Node otherNode : nodeGroup.getAllNodes()) {
				if(otherNode != this && otherNode instanceof SyncServletModel.RemoteNode && Float.valueOf(((SyncServletModel.RemoteNode)otherNode).getClientVersion()) < 2.0097) {
					foundOldClients = true;
					break;
				}
			}
			useTemporaryRecords = foundOldClients;
		}

		// The JDBC path needs both the SQL helper and a read connection. If either is missing,
		// `didLoadWithJdbc` stays false and the HTTP helper loads the data instead.
		if(sqlHelper != null){
			synchronized (getDatabase().jdbcQueryLock) {
				// Sorting by insert order lets the result rows be walked alongside the list, as
				// the loop below assumes ascending `ROWID`s.
				objectsList.sort(new Comparator<SyncObject>() {
					@Override
					public int compare(SyncObject o1, SyncObject o2) {
						return Long.compare(o1.getInsertOrder(), o2.getInsertOrder());
					}
				});
				final Connection connection = getDatabase().getReadConnection();
				if (connection != null) {
					try {
						final StringBuilder sql = new StringBuilder(sqlHelper.getSelectSqlNoQualifier());
						try (Statement stmt = connection.createStatement()) {
							boolean willFetch = false;
							int requestedCount = 0;
							// Builds one IN list of the `ROWID`s whose data is still missing. For
							// example, insert orders 5, 9 and 12, with 9 already loaded, give
							// "ROWID IN (5,12)".
							sql.append(" ").append("WHERE").append(' ').append(sqlHelper.quotedTableName()).append('.').append("ROWID IN ");
							{
								char delim = '(';
								for (final SyncObject object : objectsList) {
									if (object.getData() == null) {
										sql.append(delim).append(object.getInsertOrder());
										willFetch = true;
										requestedCount++;
										delim = ',';
									}
								}
								sql.append(')');
							}

							// When every object already has data, the IN list would be empty, so
							// no query runs.
							if (willFetch) {
								// Batch fetch in one request
								log.config("Loading event data in FileMaker Server Node '" + getName() + "': " + sql.toString());
								final ResultSet rs = stmt.executeQuery(sql.toString());
								try {
									final Iterator<SyncObject> iterator = objectsList.iterator();
									int matchingCount = 0;
									final GregorianCalendar calendar = new GregorianCalendar(sqlHelper.getTimeZoneOverride());
									while (rs.next()) {
										// Checking the thread's interrupt flag on each row lets a
										// canceled sync stop mid-read with an `AbortException`.
										if (Thread.interrupted()) {
											throw new AbortException("Sync was canceled while reading from source database", false);
										}
										SyncObject syncObject = iterator.next();
										// Objects without a matching row are skipped with a
										// warning until the row's insert order is reached.
										// Already-loaded objects that were not requested are
										// skipped the same way.
										while (rs.getLong("MirrorSync_InsertOrder") != syncObject.getInsertOrder()) {
											// Apparently not all objects match (probably skipped because of record access privileges)
											log.warning("ResultSet rowId " + rs.getObject("MirrorSync_InsertOrder") + " does not equal syncObject.getInsertOrder() " + syncObject.getInsertOrder());
											syncObject = iterator.next();
										}
										final Object[] data = sqlHelper.dataValuesFromResultSet(rs, syncObject.getInsertOrder(), calendar);
										matchingCount++;
										syncObject.setData(data);
									}
									// Any requested row missing from the result fails the load.
									// The message points to record-level access privileges.
									if (matchingCount != requestedCount) {
										throw new SQLException("Expected to receive " + requestedCount + " rows, but only received " + matchingCount + " matching rows. This could be caused by record-level access privileges, if the MirrorSync script is set to run with full access. Requested objects: " + objectsList);
									}
								} finally {
									rs.close();
								}
							} else {
								log.config("No data was fetched because all rows are already loaded.");
							}
							didLoadWithJdbc = true;
						}
					} catch (SQLException e) {
						throw new DatabaseException(e);
					}
				}
			}
		}
		// Timing is logged only for the JDBC path; otherwise the HTTP helper loads all the
		// objects.
		if(didLoadWithJdbc) {
			final long duration = System.currentTimeMillis() - startTime;
			log.info("loadEventData fetched " + objects.size() + " rows from " + this.toString() + " in " + duration + " milliseconds using JDBC driver");
		} else {
			httpHelper.loadEventData(objectsList, useTemporaryRecords);
		}
	}

	@Override
	public NodeIdIterator getNodeIds() throws DatabaseException {
		if(sqlHelper != null){
			synchronized (getDatabase().jdbcQueryLock) {
				final Statement stmt;
				// The record count is fetched before creating the iterator
				final int count;
				try {
					final StringBuilder sql = new StringBuilder();
					// Counts the filtered records first, using `DISTINCT` when the custom where
					// clause calls for it. The count sizes the batches and is returned by
					// `getCount`.
					sql.append("SELECT " + (tableConfig.isCustomWhereClauseDistinct() ? "DISTINCT " : "") + "COUNT(*) FROM ").append(sqlHelper.quotedTableName());
					SqlSyncHelper.appendCustomFilter_default(sql, getTableConfig(), getDatabase().getUserInfo().username, getDatabase().getUserInfo().usertoken);
					log.config("getNodeIds Statement: Create to get all record count in getNodeIds(): " + sql.toString());
					// This statement stays open after the method returns; the iterator uses it for
					// every batch and closes it only in its `close` method.
					stmt = getDatabase().getReadConnection().createStatement();
					try (ResultSet rs = stmt.executeQuery(sql.toString())) {
						rs.next();
						count = rs.getInt(1);
					}
				} catch (final SQLException e) {
					throw new DatabaseException(e);
				}

				// Yields node ids from newest to oldest. It reads pages from the end of the
				// filtered table toward offset 0, and the page size doubles each time. A small
				// overlap with the previous page avoids returning a record twice when rows shift
				// between pages.
				return new NodeIdIterator() {
					// Number of extra rows re-read past each page's end to detect rows already
					// returned.
					final int overlapCount = 4;
					// Page size starts at 128 and doubles after each fetch while it is below
					// `Short.MAX_VALUE`. The sizes run 128, 256 and so on up to 32768, then stay
					// there.
					int nextBatchSize = 128;
					final boolean compoundKeys = tableConfig.getPrimaryKey2() != null;
					private List<RecordInfo> batch;
					private List<RecordInfo> batchOverlap;
					private Iterator<RecordInfo> iterator;
					// Records not yet covered by a page; each fetch subtracts its page size.
					private int remainingRecords = count;

					{
						// The first page is fetched while the caller still holds the lock,
						// together with the count query.
						fetchBatch();
					}

					private void fetchBatch() throws DatabaseException {
						try {
							// Pages are taken from the end. For a count of 300, the first page has
							// 128 rows at offset 172; the next has min(172, 256) = 172 rows at
							// offset 0 and asks for 176 rows, so the four extra rows fall on the
							// previous page's oldest records.
							int currentBatchSize = Math.min(remainingRecords, nextBatchSize);
							int offset = remainingRecords - currentBatchSize;
							final StringBuilder sql = new StringBuilder();
							sql.append("SELECT ");
							if (tableConfig.isCustomWhereClauseDistinct()) {
								sql.append("DISTINCT ");
							}
							sql.append(sqlHelper.quotedFieldName(tableConfig.getPrimaryKey1()));
							if (compoundKeys) {
								sql.append(',').append(sqlHelper.quotedFieldName(tableConfig.getPrimaryKey2()));
							}
							sql.append("," + sqlHelper.quotedTableName() + ".ROWID"); // the local RecId, used for matching fetches with overlap.

							sql.append(" FROM ").append(sqlHelper.quotedTableName());
							SqlSyncHelper.appendCustomFilter_default(sql, FileMakerServerNode.this.getTableConfig(), getDatabase().getUserInfo().username, getDatabase().getUserInfo().usertoken);

							int fetchSize = currentBatchSize;
							if (batchOverlap != null) {
								fetchSize = fetchSize + overlapCount; // fetch extra records for overlap
							}
							// With no rows to fetch, no `FETCH FIRST` clause is added.
							sql.append(" OFFSET ").append(offset).append(" ROWS");
							if (fetchSize > 0) {
								sql.append(" FETCH FIRST ").append(fetchSize);
								sql.append(" ROWS ONLY");
							}
							log.config("Getting batch of " + currentBatchSize + " primary keys for '" + FileMakerServerNode.this.getName() + "': " + sql.toString());
							batch = new ArrayList<>(currentBatchSize);

							try (ResultSet rs = stmt.executeQuery(sql.toString())) {
								while (rs.next()) {
									int n = 0;
									String nodeId = rs.getString(++n);
									final long recId;
									if (!compoundKeys) {
										if (nodeId == null) {
											// A single-key record must have its key. Compound keys
											// fail only when both parts are empty.
											throw new SQLException("The primary key field '" + tableConfig.getPrimaryKey1().getName() + "' for internal record ID " + rs.getString(2) + " in table '" + tableConfig.getTableName() + " is empty. This must be fixed before the sync can complete.");
										}
									} else {
										final String secondNodeId = rs.getString(++n);
										if (nodeId == null && secondNodeId == null) {
											throw new SQLException("The primary key fields '" + tableConfig.getPrimaryKey1().getName() + "' and '" + tableConfig.getPrimaryKey2().getName() + "' for internal record ID " + rs.getString(2) + " in table '" + tableConfig.getTableName() + "' are both empty. This must be fixed before the sync can complete.");
										}
										nodeId += '~' + secondNodeId;
									}
									recId = rs.getLong(++n);
									final RecordInfo recordInfo = new RecordInfo(nodeId, recId);
									// Reaching one of the previous page's oldest records means the
									// remaining rows were already returned, so reading stops
									// there.
									if (batchOverlap != null && batchOverlap.contains(recordInfo)) {
										break;
									} else {
										batch.add(recordInfo);
									}
								}
							}
							// The lowest-offset rows of this page, taken before reversing, become
							// the overlap set that the next fetch checks against.
							batchOverlap = new ArrayList<>(batch.subList(0, Math.min(overlapCount, batch.size())));
							// Reverse the list to work from newest to oldest records
							Collections.reverse(batch);

							// `remainingRecords` drops by the planned page size, even if fewer
							// rows were read because of an overlap match.
							iterator = batch.iterator();
							remainingRecords = remainingRecords - currentBatchSize;

							if (nextBatchSize < Short.MAX_VALUE) {
								nextBatchSize = nextBatchSize * 2;
							}
						} catch (SQLException e) {
							throw new DatabaseException(e);
						}
					}

					@Override
					public boolean isReverseCreationOrder() {
						return true;
					}

					@Override
					public boolean isNextItemBuffered() {
						// True only while the current page still has rows; no fetch is triggered.
						return iterator.hasNext();
					}

					@Override
					public boolean hasNext() throws DatabaseException {
						if (iterator.hasNext()) {
							return true;
						} else {
							// When the current page is exhausted, another page is fetched only if
							// records remain.
							if (remainingRecords > 0) {
								fetchBatch();
								return iterator.hasNext();
							} else {
								return false;
							}
						}
					}

					@Override
					public RecordInfo next() {
						return iterator.next();
					}

					@Nullable
					@Override
					public Long getCount() {
						// The count from the initial query, cast to long; it is not updated while
						// pages are read.
						return (long)count;
					}

					@Override
					public void close() {
						try {
							// Closes the statement opened for the count and pages; a failure is
							// only logged.
							stmt.close();
							log.config("getNodeIds Statement: Closed");
						} catch (SQLException e) {
							log.log(Level.SEVERE, "Error closing SQL statement " + stmt + "; " + e.getLocalizedMessage(), e);
						}
					}
				};
			}
		} else {
			return httpHelper.getNodeIds();
		}
	}

	@Override
	public boolean isEmpty() {
		// Uses the database's cached count when available, and otherwise asks the SQL helper. If
		// there is no count, or the query fails, the node is reported as not empty.
		Long recordCount = getDatabase().getCachedRecordCount(tableConfig.getTableName());
		if(recordCount == null && sqlHelper != null) {
			try {
				recordCount = sqlHelper.getAllRecordCountFiltered();
			} catch (Exception e) {
				log.log(Level.WARNING, "Could not determine all record count for isEmpty() call", e);
			}
		}
		return recordCount != null && recordCount == 0L;
	}

	@Override
	public int getMaxBatchInsertSize() {
		// Tables with container columns insert at most 25 rows per batch; others use the
		// `fmsBatchInsertSize` setting, with a default of 1000.
		return hasBinaryColumns() ? 25 : Integer.parseInt(settings.getProperty("fmsBatchInsertSize", "1000"));
	}

	@Override
	public int getMaxBatchUpdateSize() {
		// Tables with container columns update 25 rows per batch; others use the
		// `fmsBatchUpdateSize` setting, with a default of 100.
		return hasBinaryColumns() ? 25 : Integer.parseInt(settings.getProperty("fmsBatchUpdateSize", "100"));
	}

	public int getMaxBatchNotifyChangeSize() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMaxBatchDeleteSize() {
		return 10000;
	}

	@Override
	public int getMaxGetSyncObjectsSize() {
		// Only tables with container columns read the `fmsBatchGetSyncObjectsWithContainerSize`
		// setting; both cases default to 1000.
		return hasBinaryColumns() ? Integer.parseInt(settings.getProperty("fmsBatchGetSyncObjectsWithContainerSize", "1000")) : 1000;
	}

	@Override
	public void insert(@NotNull final List<WriteOperation> inserts, @NotNull final OperationCallback callback, final boolean skipWritebackValue) throws AbortException {
		// Inserts, updates and deletes go over HTTP whenever the HTTP helper exists, and over SQL
		// only otherwise.
		if(httpHelper == null){
			sqlHelper.insert(inserts, callback, skipWritebackValue);
		} else {
			httpHelper.insert(inserts, callback, skipWritebackValue);
		}
	}

	@Override
	public void update(@NotNull final List<WriteOperation> updates, WritebackMode writebackMode, @NotNull final OperationCallback callback) throws AbortException {
		if(httpHelper == null){
			sqlHelper.update(updates, writebackMode, callback);
		} else {
			httpHelper.update(updates, writebackMode, callback);
		}

	}

	@Override
	public void delete(@NotNull final List<DeleteOperation> deleteOperations, @NotNull final OperationCallback callback) throws AbortException {
		if(httpHelper == null){
			sqlHelper.delete(deleteOperations, callback);
		} else {
			httpHelper.delete(deleteOperations, callback);
		}
	}

	public String getClientId(){
		// Store the client ID in FileMaker in lowercase
		final String s = getProperties().getHostname() + "_" + hubDatabasePropertiesName + "_" + tableConfig.getTableName() + "_" + (isHub() ? "hub" : "spoke");
		// For example, host "Srv", hub properties "Main", table "Orders" on the hub give
		// "srv_main_orders_hub".
		return s.toLowerCase();
	}

	@Override
	@NotNull
	public String getName() {
		return tableConfig.getTableName();
	}

	@Override
	public void deleteAll() throws AbortException {
		if(httpHelper == null){
			// The SQL path takes the write connection from the database at call time, not the
			// helper's possibly null write connection.
			sqlHelper.deleteAll(getDatabase().getWriteConnection());
		} else {
			httpHelper.deleteAll();
		}
	}

	@Override
	public String getDataDescription(@NotNull final Object data) {
		if(httpHelper == null){
			return sqlHelper.getDataDescription(data);
		} else {
			return httpHelper.getDataDescription(data);
		}
	}

	@Override
	public String toString() {
		// Shows the server properties name, then the internal IP for JDBC or the hostname
		// otherwise, then "/" and the table name.
		return getDatabase().getServerInfo().getProperties().getName() + " " + (getProperties().isJdbc() ? getProperties().getDbServerInternalIp() : getProperties().getHostname()) + '/' + getName();
	}

	public ArrayList<ColumnInfo> getDataColumnsInSyncOrder() {
		// Returns the list held by this node, which `dataValuesFromResultSet` indexes by position.
		return dataColumnsInSyncOrder;
	}
}
