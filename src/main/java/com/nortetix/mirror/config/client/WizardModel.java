package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.data.tuple.Pair;
import com.nortetix.exception.CanceledException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.config.TableConfigValidator;
import com.nortetix.mirror.config.TableDetectionException;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerGoProperties;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SyncType;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.mirror.model.dbtypes.FileMakerGo;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.shared.StringUtils;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.verifiers.EmailInputVerifier;
import com.nortetix.sync.NoSuchDatabaseException;
import com.nortetix.sync.SyncDirection;
import com.nortetix.thread.ThreadUtil;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Types;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WizardModel implements Serializable, Cloneable, AutoCloseable {

	private static final Logger log = Logger.getLogger(WizardModel.class.getName());

	/**
	 * Special destination table name that denotes that a new table needs to be created
	 */
	static final String CREATE_THIS_TABLE = "<Create this table>";

	private static final long serialVersionUID = 1L;

	/**
	 * Transient and final, so a deserialized copy has a null server reference. Only the live
	 * instance can contact the server.
	 */
	private final transient @NotNull MirrorConfigServer configServer;

	private final ConfigClientNodes source;

	/** The hub tables, by name */
	private Map<String, Table> sourceTables;

	private final ListModelWrapper<ConfigClientNodes> destinations = new ListModelWrapper<>(new ArrayList<>());

	/** The spoke tables, by name */
	private Map<String, Table> destinationTables;


	/**
	 * Insertion order is part of the contract. The int indexes passed to updateFieldMappings,
	 * setAllFieldMappings and addFieldMappings, and the slots of mappings, are positions in this
	 * map's iteration order. Whole-map replacements happen while holding a lock on this map.
	 */
	private final Map<String, Pair<TableConfig, TableConfig>> tableMapByName = new LinkedHashMap<>();
	/**
	 * Names of hub tables found to have data columns. This set is never cleared, so it survives
	 * rebuilds of the table map.
	 */
	private final Set<String> configuredTables = new HashSet<>();

	public String newCreationTimestampName = "Creation_Timestamp";

	public String newModTimestampName = "Modification_Timestamp";

	public String newPrimaryKeyName = "id";

	private transient PropertyChangeSupport pcs;

	private @NotNull MirrorConfig _config;

	/**
	 * User's custom port for server to use.
	 */
	@SuppressWarnings("FieldCanBeLocal") private final int webPort;

	/** If true, then we should create a database on the destination server */
	private boolean createDatabase = false;

	/**
	 * The database client version to assign to the config file
	 */
	private Integer clientVersion;

	@SuppressWarnings("WeakerAccess") public WizardModel(@NotNull final MirrorConfigServer configServer, final int webPort, @NotNull MirrorConfig config) {
		this(configServer, webPort, config, config.getHubDatabaseProperties(), config.getSpokesDatabaseProperties(), false);
	}

	public WizardModel(@NotNull final MirrorConfigServer configServer, final int webPort, @NotNull MirrorConfig config,
					   @Nullable DatabaseProperties hubProperties, @NotNull List<DatabaseProperties> spokeProperties,
					   boolean dynamicReconfig) {

		log.info("Creating new WizardModel for " + config);

		this.configServer = configServer;
		this.webPort = webPort;
		this._config = config;
		this.dynamicReconfig = dynamicReconfig;

		// Upgrade configurations from before version 6, or with FileMaker Server hub properties, to the v6 properties
		if (config.getMsVersion() == null || config.getMsVersion() < 6 || config.getHubDatabaseProperties() instanceof FMServerProperties) {

			// The hub is converted first, and hubProperties is repointed to the converted object.
			// Otherwise the source nodes would keep the pre-v6 properties.
			if (config.getHubDatabaseProperties() instanceof FMServerProperties) {
				config.setHubDatabaseProperties(new FMServerPropertiesV6((FMServerProperties) config.getHubDatabaseProperties()));
				hubProperties = config.getHubDatabaseProperties();
			}

			// The passed spoke list is converted and then written into the config, replacing the
			// config's own spoke list.
			spokeProperties = spokeProperties.stream().map(properties -> {
				if (properties instanceof FileMakerGoProperties) {
					return new FileMakerGoPropertiesV6((FileMakerGoProperties) properties);
				} else if (properties instanceof FMServerProperties) {
					return new FMServerPropertiesV6((FMServerProperties) properties);
				} else {
					return properties;
				}
			}).collect(Collectors.toList());
			config.setSpokesDatabaseProperties(spokeProperties);

			Stream.concat(config.getHubTables().stream(), config.getSpokeTables().stream()).forEach(table -> table.setLimitedToFieldsOnLayout(true));

			// The default copy window wraps midnight, 23:00 to 03:00. It is set only on this
			// upgrade path.
			config.setServerCopyStart(LocalTime.of(23, 0));
			config.setServerCopyEnd(LocalTime.of(3, 0));
		}

		source = new ConfigClientNodes(this, true, hubProperties);
		sourceTables = Table.map(config.getHubTables(), source);

		for (DatabaseProperties eachSpokeProperties : spokeProperties) {
			destinations.add(new ConfigClientNodes(this, false, eachSpokeProperties));
		}
		// Guarantees at least one destination, which getFirstDestination and getDestinationType
		// rely on.
		if (destinations.isEmpty()) {
			destinations.add(new ConfigClientNodes(this, false));
		}
		// Spoke Table objects are bound to the first destination only.
		destinationTables = Table.map(config.getSpokeTables(), getFirstDestination());

		synchronized (tableMapByName) {
			Iterator<TableConfig> hubIterator = config.getHubTables().iterator();
			Iterator<TableConfig> spokeIterator = config.getSpokeTables().iterator();
			while (hubIterator.hasNext()) {
				// Hub and spoke tables are paired by position. The spoke list must be at least as
				// long as the hub list, or next() throws NoSuchElementException. A repeated hub
				// table name overwrites the earlier pair.
				TableConfig nextHub = hubIterator.next();
				TableConfig nextSpoke = spokeIterator.next();
				tableMapByName.put(nextHub.getTableName(), new Pair<>(nextHub, nextSpoke));
				configuredTables.add(nextHub.getTableName());
			}
		}
	}

	/**
	 * A quick snapshot of the current config file, which may be replaced at any time.
	 */
	@SuppressWarnings("WeakerAccess") public synchronized @NotNull MirrorConfig getCurrentConfig() {
		return _config;
	}

	/**
	 * HTTP port for using the administrative API.
	 */
	@SuppressWarnings({"unused", "WeakerAccess"}) public int getWebPort() {
		return webPort;
	}

	@SuppressWarnings({"unused", "WeakerAccess"}) public synchronized void setCurrentConfig(@NotNull MirrorConfig config) {
		MirrorConfig oldValue = _config;
		try {
			Runnable runnable = () -> {
				config.setBrandNew(_config.isBrandNew());

				_config = config;

				source.setDatabaseProperties(config.getHubDatabaseProperties());

				List<DatabaseProperties> spokes = config.getSpokesDatabaseProperties();
				// Destinations only grow here. Nodes beyond spokes.size() keep the database
				// properties they already had.
				while (destinations.size() < spokes.size()) {
					destinations.add(new ConfigClientNodes(this, false));
				}
				for (int i = 0; i < spokes.size(); i++) {
					destinations.get(i).setDatabaseProperties(spokes.get(i));
				}

				Iterator<TableConfig> hubIterator = config.getHubTables().iterator();
				Iterator<TableConfig> spokeIterator = config.getSpokeTables().iterator();
				synchronized (tableMapByName) {
					tableMapByName.clear();
					// Unlike the constructor, this stops at the shorter of the two lists, so hub
					// tables without a spoke counterpart are dropped. configuredTables is left
					// unchanged.
					while (hubIterator.hasNext() && spokeIterator.hasNext()) {
						TableConfig hubConfig = hubIterator.next();
						tableMapByName.put(hubConfig.getTableName(), new Pair<>(hubConfig, spokeIterator.next()));
					}
				}

				sourceTables = Table.map(config.getHubTables(), source);
				destinationTables = Table.map(config.getSpokeTables(), getFirstDestination());
			};

			// The swap always runs on the event dispatch thread: directly when already there,
			// otherwise blocking in invokeAndWait. Its checked exceptions (interruption,
			// invocation failure) are rethrown wrapped in RuntimeException.
			if (EventQueue.isDispatchThread()) {
				runnable.run();
			} else {
				EventQueue.invokeAndWait(runnable);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Fired on the calling thread after the swap has finished. PropertyChangeSupport skips the
		// event when the old and new values are equal and non-null.
		getPcs().firePropertyChange("currentConfig", oldValue, _config);
	}

	public @NotNull MirrorConfig createTempConfig() {

		// Deep-clones first so only the copy's table list is replaced. Writing it still fires the
		// "saved" event.
		MirrorConfig tempConfig = getCurrentConfig().deepClone();
		writeToConfig(tempConfig, false);

		return tempConfig;
	}



	/**
	 * The class through which all configuration-level communication occurs.
	 */
	public @NotNull MirrorConfigServer getConfigServer () {
		// Callers normally go on to make remote calls, which would freeze the UI on the event
		// thread.
		if (SwingUtilities.isEventDispatchThread()) {
			log.log(Level.INFO, "getConfigServer() should usually be called on a background thread to prevent unresponsive UI");
		}

		// The com.nortetix.slowmo system property adds a 1.9 second delay to every call, to simulate
		// a slow network.
		if (Boolean.getBoolean("com.nortetix.slowmo")) {
			log.log(Level.INFO, "Simulating slow network connection");
			ThreadUtil.sleepDebug(1900L);
		}
		return configServer;
	}



	public Map<String, Pair<TableConfig, TableConfig>> getTableMap() {
		return tableMapByName;
	}

	public boolean isTableMapEmpty() {
		return tableMapByName.isEmpty();
	}


	public @NotNull ConfigClientNodes getSource() {
		return source;
	}

	public @NotNull ConfigClientNodes getFirstDestination() {
		return destinations.get(0);
	}

	public ListModelWrapper<ConfigClientNodes> getDestinations() {
		return destinations;
	}

	public boolean isCreateDatabase() {
		return createDatabase;
	}

	public void setCreateDatabase(boolean createDatabase) {
		this.createDatabase = createDatabase;
	}

	public String getSyncServerInternalAddress() {
		return getCurrentConfig().getSyncServerInternalAddress();
	}

	public void setSyncServerInternalAddress(String newAddress) {
		String oldValue = getCurrentConfig().getSyncServerInternalAddress();
		getCurrentConfig().setSyncServerInternalAddress(newAddress);
		getPcs().firePropertyChange("syncServerInternalAddress", oldValue, newAddress);
	}

	public String getSyncServerExternalAddress() {
		return getCurrentConfig().getSyncServerExternalAddress();
	}

	public void setSyncServerExternalAddress(String newAddress) {
		String oldValue = getCurrentConfig().getSyncServerExternalAddress();
		getCurrentConfig().setSyncServerExternalAddress(newAddress);
		getPcs().firePropertyChange("syncServerExternalAddress", oldValue, newAddress);
	}

	public boolean isExternalAddressesDifferent() {
		return getCurrentConfig().isExternalAddressesDifferent();
	}

	public void setExternalAddressesDifferent(boolean newValue) {
		boolean oldValue = getCurrentConfig().isExternalAddressesDifferent();
		getCurrentConfig().setExternalAddressesDifferent(newValue);
		getPcs().firePropertyChange("externalAddressesDifferent", oldValue, newValue);
	}

	/**
	 * Pairs whose spoke config is null are left out of the written config. The "saved" event fires
	 * every time, because false and true always differ.
	 */
	public void writeToConfig(MirrorConfig whichConfig, boolean setDatabaseProperties) {
		if (setDatabaseProperties) {
			whichConfig.setHubDatabaseProperties(getSource().getDatabaseProperties());
			ArrayList<DatabaseProperties> spokesDatabaseProperties = new ArrayList<>(destinations.size());
			for (ConfigClientNodes eachDest : destinations) {
				spokesDatabaseProperties.add(eachDest.getDatabaseProperties());
			}
			whichConfig.setSpokesDatabaseProperties(spokesDatabaseProperties);
		}

		whichConfig.removeAllTablesToSync();
		for (Pair<TableConfig, TableConfig> pair : tableMapByName.values()) {
			if (pair.b != null) {
				whichConfig.addTablesToSync(pair.a, pair.b);
			}
		}
		getPcs().firePropertyChange("saved", false, true);
	}

	/**
	 * Write the working set of values from the wizard to the config, and then save the config to MirrorSync.
	 *
	 * @param setDatabaseProperties
	 * 		if true, then set hub and spoke database properties to whatever is current in the wizard.
	 */
	public void save(boolean setDatabaseProperties) throws FeedbackException, IOException, InvalidLicenseException {

		// Clear any leftover virtual flags
		tableMapByName.values().stream()
				.map(x -> x.b)
				.forEach(spokeConfig -> spokeConfig.setVirtual(false));
		// Every pair must have a spoke config here. Virtual flags are cleared before writing, so
		// the saved tables are non-virtual.
		writeToConfig(getCurrentConfig(), setDatabaseProperties);

		try {
			saveToServer();
		} catch (CanceledException e) {
			throw new FeedbackException(
					"Could not validate field mappings because the MirrorSync process on the server was interrupted by an administrator",
					e);
		}
	}

	/**
	 * Implemented differently in each subclass for whether to use edit, create, or something else.
	 */
	protected abstract void saveToServer() throws IOException, InvalidLicenseException, CanceledException, MirrorSyncException;

	public boolean isTableConfigured(TableConfig config) {
		return configuredTables.contains(config.getTableName());
	}

	public void addConfiguredTable(TableConfig config) {
		configuredTables.add(config.getTableName());
	}

	/**
	 * Listeners are not serialized. A fresh, empty support object is created on deserialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		pcs = new PropertyChangeSupport(this);
	}

	public void addPropertyChangeListener(final String key, final PropertyChangeListener listener) {
		getPcs().addPropertyChangeListener(key, listener);
	}

	public void removePropertyChangeListener(final String key, final PropertyChangeListener listener) {
		getPcs().removePropertyChangeListener(key, listener);
	}

	private PropertyChangeSupport getPcs() {
		if (pcs == null) {
			pcs = new PropertyChangeSupport(this);
		}
		return pcs;
	}

	public Map<String, Table> getSourceTables() {
		return sourceTables;
	}

	List<TableConfig> getHubTableConfigsCurrent() {
		return sourceTables.values().stream()
				.map(Table::getTableConfig)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	List<TableConfig> getAllHubTableConfigs() {
		return tableMapByName.values().stream().map(x -> x.a).collect(Collectors.toList());
	}

	/**
	 * Fetch table infos for each of the {@link TableConfig} objects; return as a {@link LinkedHashMap}. The order of the incoming collection is preserved, but values may be null.
	 *
	 * @param whichNodes
	 * 		the nodes to use for fetching the table infos
	 */
	@NotNull LinkedHashMap<TableConfig, TableInfo> fetchTableInfosForConfigs(ConfigClientNodes whichNodes, Collection<TableConfig> tableConfigs)
			throws MirrorSyncException, RemoteException, NoSuchTableException {

		// Virtual tables are never fetched and map to null. Example: configs A and virtual B give
		// A mapped to its info and B mapped to null. Result order follows the incoming collection.
		Map<String, TableInfo> tableInfosByName = new LinkedHashMap<>(tableConfigs.size());

		// Record the names of non-virtual tables, then fetch their infos
		for (TableConfig config : tableConfigs) {
			if (config.isVirtual()) {
				continue;
			}
			tableInfosByName.put(config.getTableName(), null);
		}
		tableInfosByName.putAll(whichNodes.getTableInfos(tableInfosByName.keySet(), true));

		LinkedHashMap<TableConfig, TableInfo> tableConfigMap = new LinkedHashMap<>(tableConfigs.size());
		for (TableConfig tableConfig : tableConfigs) {
			tableConfigMap.put(tableConfig, tableInfosByName.get(tableConfig.getTableName()));
		}

		return tableConfigMap;
	}

	public Map<String, Table> getDestinationTables() {
		return destinationTables;
	}



	public IDatabaseType getSourceType() {
		return getSource().getDatabaseProperties().getType();
	}

	public IDatabaseType getDestinationType() {
		return getDestinations().get(0).getDatabaseProperties().getType();
	}

	/**
	 * The database client version for the hub database. Set and used internally by the config client; will <strong>not</strong>
	 * always be non-null!
	 */
	public @Nullable Integer getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(final Integer clientVersion) {
		this.clientVersion = clientVersion;
	}




	public boolean isCopyOfHubDatabase(ConfigClientNodes configNodes) {
		return !configNodes.isHub() && !getCurrentConfig().isSchemaMapped() &&
			   configNodes.getDatabaseProperties().getType().getDatabaseClassification() == DatabaseClassification.fmServer;
	}

	/**
	 * @param cacheLogin
	 * 		if true, cache the hub and/or spoke database on the server before validating.
	 */
	public MirrorConfig validateSyncConfiguration(MirrorConfig config, @Nullable EnumSet<ValidationParam> validationParameters, boolean validateHub, boolean validateSpoke,
						boolean ignoreMissingSpokeDatabase, boolean cacheLogin) throws MirrorSyncException, NoSuchDatabaseException, InvalidLicenseException {
		// Caching uses the current config's hub and first spoke, not the passed config. Caching
		// failures are only logged.
		try {
			if (cacheLogin) {
				try {
					if (validateHub) {
						DatabaseProperties dbProperties = getCurrentConfig().getHubDatabaseProperties();
						getConfigServer().cacheDatabaseForProperties(dbProperties);
					}
					if (validateSpoke) {
						DatabaseProperties dbProperties = getCurrentConfig().getFirstSpokeProperties();
						getConfigServer().cacheDatabaseForProperties(dbProperties);
					}
				} catch (RemoteException e) {
					log.log(Level.WARNING, "Could not cache database on server, this is generally caused by a newer config client with an older server.", e);
				}
			}

			if (validateSpoke && validationParameters != null) {
				// Adds the license check into the caller's own set. Nothing is added when the set
				// is null.
				validationParameters.add(ValidationParam.CHECK_LICENSE);
			}

			return getConfigServer().validateSyncConfiguration(config, validationParameters, webPort, validateHub, validateSpoke, ignoreMissingSpokeDatabase);
		} catch (RemoteException e) {
			log.log(Level.WARNING,"Network error while validating sync configuration with validation parameters: " + validationParameters, e);
			throw new MirrorSyncException(e);

		} catch (MirrorSyncException e) {
			log.log(Level.WARNING,"Error while validating sync configuration with validation parameters: " + validationParameters, e);
			throw e;
		}
	}

	/**
	 * Rebuild the table map from the given hub table names, keeping existing mappings for tables that are still selected.
	 */
	public void buildTableMap(Collection<String> selectedHubTableNames) throws MirrorSyncException {
		try {
			// Go through tables; copy existing ones, build a list of tables for fetching table infos
			Map<String,String> occurrenceToTableName = new HashMap<>(selectedHubTableNames.size());
			LinkedHashSet<String> newTableSet = new LinkedHashSet<>(selectedHubTableNames);
			LinkedHashMap<TableConfig,TableConfig> newMap = new LinkedHashMap<>(selectedHubTableNames.size());
			for (Pair<TableConfig,TableConfig> pair : tableMapByName.values()) {
				TableConfig hubTableConfig = pair.a;
				// Kept tables retain their existing spoke config and their old relative order.
				// Names not yet in the map are appended afterwards, in the order of the input
				// collection, with a null spoke config.
				if (newTableSet.remove(hubTableConfig.getTableName())) {
					newMap.put(hubTableConfig, pair.b);
					occurrenceToTableName.put(hubTableConfig.getTableOccurrenceName(), hubTableConfig.getTableName());
				} else {
					log.config("A prevously configured table, '" + hubTableConfig.getTableName() +
							"', will not be included in the new table map because it is not in the new list of hub table names: " + selectedHubTableNames);
				}
			}


			// Retrieve all the table infos now, so we don't have to do it over and over in the source database
			if (!newTableSet.isEmpty()) {
				try {
					// A NoSuchTableException from the batch fetch is ignored. Each missing table
					// is then reported by its own getTableInfo call below and skipped
					// individually.
					source.getTableInfos(newTableSet, true);
				} catch (NoSuchTableException ignored) {
					// Missing tables are handled individually below
				}

				for (String eachTableName : newTableSet) {
					try {
						if (eachTableName.contains("\\")) {
							throw new MirrorSyncException("Sync layouts cannot contain backslash characters. Re-name layout '" + eachTableName +
									"' (and the underlying table occurrence if it also contains a backslash) and then click the refresh button.");
						}

						if (eachTableName.indexOf('.') != -1) {
							throw new MirrorSyncException("Layout names used for synchronization cannot contain a period (.) - first occurrence is '" + eachTableName + "'");
						}

						TableInfo info = source.getTableInfo(eachTableName, true);
						if (info.getTableOccurrenceName().contains("\\")) {
							throw new MirrorSyncException("Sync layouts cannot be based on TOs that contain backslash characters. Change layout '" + eachTableName
									+"' to a different TO or rename the '" + info.getTableOccurrenceName() + "' table occurrence and then click the refresh button.");
						}
						// put returns the layout name already mapped to this table occurrence,
						// whether it comes from a kept table or from an earlier new one. Any
						// non-null result is a conflict. Example: two layouts on the same
						// occurrence report both layout names.
						String existingTableName = occurrenceToTableName.put(info.getTableOccurrenceName(), info.getTableName());
						if (existingTableName != null) {
							throw new MirrorSyncException("Layouts '" + existingTableName + "' and '" + eachTableName +
									"' both point to table occurrence '" + info.getTableOccurrenceName() + "'. You should not specify the same table occurrence more than once.");
						}

						TableConfig sourceConfig =
								source.getTableConfigWithName(eachTableName, true).orElseGet(() -> source.createTableConfigWithName(eachTableName));

						newMap.put(sourceConfig, null);
						occurrenceToTableName.put(sourceConfig.getTableOccurrenceName(), sourceConfig.getTableName());
					} catch (NoSuchTableException e) {
						// A missing table is skipped rather than aborting. This field keeps the
						// last such exception, is not reset at the start of the method, and
						// becomes the cause if the map ends up empty.
						noSuchTable = e;
						log.log(Level.WARNING, "Table '" + eachTableName + "' will not be included in the sync; because the associated base table occurrence or base table is missing");
					}
				}
			}

			if (getCurrentConfig().isDetectLayouts() && StringUtils.isEmpty(getCurrentConfig().getLayoutScanPrefix())) {
				throw new MirrorSyncException("To automatically detect layouts, you must enter a layout prefix.");
			}

			// The swap happens only after all checks pass. Any MirrorSyncException thrown above
			// leaves the previous map intact.
			synchronized (tableMapByName) {
				tableMapByName.clear();
				newMap.forEach((key, value) -> tableMapByName.put(key.getTableName(), new Pair<>(key, value)));
			}

		} catch (IOException e) {
			String message = "Couldn't communicate with MirrorSync server because of an I/O error: " + e.getMessage();
			log.log(Level.WARNING, message, e);
			throw new MirrorSyncException(message);
		}

		// An empty result is always an error. A remembered missing table becomes the cause;
		// otherwise the generic selection message is used.
		if (isTableMapEmpty()) {
			if (noSuchTable == null) {
				throw new MirrorSyncException("You must select at least one table to sync");
			}
			throw new MirrorSyncException(noSuchTable);
		}
	}

	NoSuchTableException noSuchTable = null;

	public ListModelWrapper<TableConfig> getSourceTableModel() {
		List<TableConfig> sourceTables = tableMapByName.values().stream()
				.map(pair -> pair.a)
				.sorted()
				.collect(Collectors.toList());

		return new ListModelWrapper<>(sourceTables);
	}

	/**
	 * Entry i pairs with entry i of getSourceTableModel and may be null when nothing matches and
	 * schema creation is unsupported. Unmatched destination tables follow, sorted.
	 */
	public ListModelWrapper<String> getDestTableModel(boolean refresh) throws MirrorSyncException {

		ArrayList<String> availableDestTables;
		// Get a list of every table available on the server. We will be removing things as we go
		try {
			availableDestTables = new ArrayList<>(getFirstDestination().getTableNames(refresh));
		} catch (NoSuchDatabaseException e) {
			// If the spoke doesn't exist yet, and it's a duplicate, use the source table names
			if (getCurrentConfig().isFileMakerSpokeDuplicateOfHub()) {
				availableDestTables = new ArrayList<>(getSourceTableNames());
			} else {
				throw new MirrorSyncException(e);
			}
		}

		// Don't allow this table
		availableDestTables.remove("MirrorSync");

		// Source config has the data column info, dest config points to its counterpart, which may be selected or deselected
		ListModelWrapper<TableConfig> sourceConfigs = getSourceTableModel();

		// First, match by exact name.
		ArrayList<String> mappedDestTables = new ArrayList<>();
		for (TableConfig sourceConfig : sourceConfigs) {

			String destName = null;
			final TableConfig destConfig = tableMapByName.get(sourceConfig.getTableName()).b;
			// An existing spoke name takes precedence over the hub name.
			String tableName = Optional.ofNullable(destConfig).orElse(sourceConfig).getTableName();

			if (availableDestTables.contains(tableName)) {
				destName = tableName;
				availableDestTables.remove(tableName);

			} else if (!getDestinationType().isDynamicTables()) {
				// Try harder to match

				// Same name except for capitalization, spaces, and underscores
				String cookedDestName = tableName.toLowerCase().replace(" ", "").replace("_", "");
				ListIterator<String> iterator = availableDestTables.listIterator();
				while (iterator.hasNext()) {
					final String availableName = iterator.next();
					String cookedAvailableName = availableName.toLowerCase().replace(" ", "").replace("_", "");
					if (cookedDestName.equals(cookedAvailableName)) {
						destName = availableName;
						iterator.remove();
					}
				}
			}

			if (destName == null && getDestinationType().isSchemaCreationSupported()) {
				destName = CREATE_THIS_TABLE;
			}

			mappedDestTables.add(destName);
		}

		// Now, tables that have no match are listed
		List<String> remainingDestTables = new ArrayList<>(availableDestTables);
		Collections.sort(remainingDestTables);

		mappedDestTables.addAll(remainingDestTables);

		return new ListModelWrapper<>(mappedDestTables);
	}

	/**
	 * Returns a non-null pair of added and removed table names
	 */
	public @NotNull Pair<Set<String>, Set<String>> addRemoveTables() throws MirrorSyncException {

		String layoutPrefix = getCurrentConfig().getLayoutScanPrefix();

		List<String> sourceSyncLayoutNames;
		Set<String> _destSyncLayoutLowercaseNames;

		try {
			sourceSyncLayoutNames = source.getTableNames(false).stream()
					.filter((name) -> !getCurrentConfig().isDetectLayouts() || name.toLowerCase().startsWith(layoutPrefix.toLowerCase()))
					.toList();

			try {
				_destSyncLayoutLowercaseNames = getFirstDestination().getTableNames(false).stream()
						.map(String::toLowerCase)
						.filter((name) -> !getCurrentConfig().isDetectLayouts() || name.startsWith(layoutPrefix.toLowerCase()))
						.collect(Collectors.toSet());
			} catch (MirrorSyncException | NoSuchDatabaseException e) {
				// "Unable to open file" is treated like a missing database. The hub list stands in
				// only for server-to-server setups that are not schema-mapped.
				if ((e instanceof NoSuchDatabaseException) || e.getMessage().startsWith("Unable to open file")) {
					if (getCurrentConfig().isSchemaMapped() || !getCurrentConfig().isFileMakerServerToFileMakerServer()) {
						throw e;
					} else {
						// For FM Server -> FM Server, assume the spoke file will be a copy of the hub
						log.info("File has not been placed onto spoke server yet; assume identical to source");
						_destSyncLayoutLowercaseNames = sourceSyncLayoutNames.stream().map(String::toLowerCase).collect(Collectors.toSet());
					}
				} else {
					throw e;
				}
			}

		} catch (NoSuchDatabaseException e) {
			throw new MirrorSyncException(e);
		}

		final Set<String> destSyncLayoutLowercaseNames = _destSyncLayoutLowercaseNames;

		Collection<String> beforeList = new ArrayList<>(tableMapByName.keySet());


		// Get an example table that is configured how we like it, so we can create default configs for new tables.
		TableConfig existingConfig = null;
		// The first existing hub table is the template for new tables' options. It is captured
		// before the map changes.
		Iterator<Pair<TableConfig, TableConfig>> iterator = tableMapByName.values().iterator();
		if (iterator.hasNext()) {
			existingConfig = iterator.next().a;
		} else {
			// Create a fake one for the purpose of defaulting
			ColumnInfo fakePK = new ColumnInfo("fakePK", Types.INTEGER, false);
			// Fixed arguments, so a FeedbackException is treated as a programming error.
			try {
				existingConfig = new TableConfig("Ignored", "Ignored", fakePK, null, null, null, Collections.emptyList(), Collections.emptyList(), false, SyncDirection.readWrite, ConflictStrategy.UserPicks, true, true);
			} catch (FeedbackException e) {
				throw new RuntimeException(e);
			}
		}

		if (getCurrentConfig().isDetectLayouts()) {
			if (sourceSyncLayoutNames.isEmpty()) {
				throw new MirrorSyncException("There are no tables matching the specified prefix '%s' for config '%s'. Change the prefix, or create layouts with a matching name, or do manual selections.".formatted(layoutPrefix, getCurrentConfig().getName()));
			}

			Set<String> commonLayoutNames = new HashSet<>(sourceSyncLayoutNames);


			if (!getFirstDestination().getDatabaseProperties().getType().isDynamicTables()) {
				if (getFirstDestination().getDatabaseProperties().getType().isSchemaCreationSupported()) {
					log.warning("Auto-detected layouts do not exist in destination database, but this will be ignored because it supports schema creation");
				} else {


					// Case-insensitive intersection with the destination layouts.
					commonLayoutNames.removeIf(eachName -> !destSyncLayoutLowercaseNames.contains(eachName.toLowerCase()));

					if (commonLayoutNames.isEmpty()) {
						if (!getFirstDestination().getDatabaseProperties().getType().isSchemaCreationSupported()) {
							throw new MirrorSyncException("The auto-detected layouts do not exist in the destination database. Try manually selecting the layouts instead.");
						} else {
							log.warning("Auto-detected layouts do not exist in destination database, but this will be ignored because it supports schema creation");
						}
					}

				}
			}

			buildTableMap(commonLayoutNames);


		} else if (!getDestinationType().isDynamicTables()) {

			// Remove any tables that aren't in the intersection of destination and hub tables
			Iterator<Entry<String, Pair<TableConfig, TableConfig>>> entryIterator = tableMapByName.entrySet().iterator();
			while (entryIterator.hasNext()) {
				final Entry<String, Pair<TableConfig, TableConfig>> entry = entryIterator.next();
				if (sourceSyncLayoutNames.contains(entry.getKey())) {
					// Keeps a table only if its hub layout still exists and its spoke table name
					// still exists on the destination. The pair must have a spoke config.
					if (!destSyncLayoutLowercaseNames.contains(entry.getValue().b.getTableName().toLowerCase())) {
						entryIterator.remove();
					}
				} else {
					entryIterator.remove();
				}
			}
		}



		// Now that it's been removed, check which tables are new and which have been removed
		Pair<Set<String>, Set<String>> result;
		Collection<String> afterList = new ArrayList<>(tableMapByName.keySet());
		// List equality is order-sensitive. Example: [A, B] before and [B, A] after counts as a
		// change, yet both the added and removed sets come out empty.
		if (beforeList.equals(afterList)) {
			result = new Pair<>(Collections.emptySet(), Collections.emptySet());
		} else {
			Set<String> removedTables = beforeList.stream().filter(x -> !afterList.contains(x)).collect(Collectors.toSet());
			Set<String> addedTables = afterList.stream().filter(x -> !beforeList.contains(x)).collect(Collectors.toSet());
			log.warning("List of tables to sync changed. \nOld list: " + beforeList + "\nNew list: " + afterList + "\nAdditions: " + addedTables + "\nSubtractions: " + removedTables);


			for (Pair<TableConfig, TableConfig> pair : tableMapByName.values()) {
				TableConfig hubConfig = pair.a;
				if (addedTables.contains(hubConfig.getTableName())) {
					final @Nullable TableConfig spokeConfig = pair.b;
					hubConfig.updateOptionsFrom(existingConfig);
					if (spokeConfig != null) {
						spokeConfig.updateOptionsFrom(existingConfig);
					}
				}
			}
			result = new Pair<>(addedTables, removedTables);
		}
		return result;
	}

	/**
	 * Map every source table to one destination table. This is the case when manually selecting which destination table goes with which source table.
	 *
	 * @param sourceConfigToDestName the source configs mapped to destination table names
	 */
	public void updateTableMapping(Map<TableConfig, String> sourceConfigToDestName) throws MirrorSyncException, RemoteException, NoSuchTableException {

		if (sourceConfigToDestName.values().stream().anyMatch(Objects::isNull)) {
			throw new MirrorSyncException("Please make sure that every source table on the left is matched with a destination table on the right.");
		}

		LinkedHashMap<TableConfig, TableConfig> replacementTableMap = new LinkedHashMap<>();

		List<String> destTablesToFetch = new ArrayList<>();

		for (Entry<TableConfig, String> entry : sourceConfigToDestName.entrySet()) {
			String destTable = entry.getValue();
			if (CREATE_THIS_TABLE.equals(destTable)) continue;
			if (getFirstDestination().getTableConfigWithName(destTable, true).isEmpty()) {
				destTablesToFetch.add(destTable);
			}
		}

		if (!destTablesToFetch.isEmpty()) {
			getFirstDestination().getTableInfos(destTablesToFetch, true);
		}

		final boolean destIsDynamicFields = getFirstDestination().getDatabaseProperties().getType().isDynamicFields();


		for (Entry<TableConfig, String> entry : sourceConfigToDestName.entrySet()) {
			final TableConfig sourceConfig = entry.getKey();
			String destTable = entry.getValue();

			replacementTableMap.put(
					sourceConfig,
					getFirstDestination().getTableConfigWithName(destTable, true)
							.filter(tableConfig -> !destIsDynamicFields)
							.orElseGet(() -> {
								try {
									// The create-table marker or a dynamic-field destination gets
									// a copy of the hub table's configuration with createSchema
									// set. Any other name gets a fresh config for that destination
									// table. RemoteException cannot leave the lambda, so it is
									// wrapped in RuntimeException.
									if (CREATE_THIS_TABLE.equals(destTable) || destIsDynamicFields) {
										// Table will be created; base its configuration on the source table
										TableConfig result = getConfigServer().duplicateTableConfiguration(getFirstDestination().getDatabaseProperties(), getCurrentConfig(), sourceConfig);
										result.setCreateSchema(true);
										return result;
									} else {
										return getFirstDestination().createTableConfigWithName(destTable);
									}
								} catch (RemoteException e) {
									throw new RuntimeException(e);
								}
							})
			);
		}


		// Hub and spoke foreign keys are paired by position. When a hub key points at a table
		// outside the current map (the map before the swap below), the spoke key at the same
		// position is removed with it.
		for (Entry<TableConfig,TableConfig> entry : replacementTableMap.entrySet()) {
			Iterator<ForeignKeyInfo> hubIterator = entry.getKey().getForeignKeys().iterator();
			Iterator<ForeignKeyInfo> spokeIterator = entry.getValue().getForeignKeys().iterator();
			while (hubIterator.hasNext()) {
				ForeignKeyInfo fk = hubIterator.next();
				ForeignKeyInfo spokeFk;
				if (spokeIterator.hasNext()) {
					spokeFk = spokeIterator.next();
				} else {
					spokeFk = null;
				}
				if (!tableMapByName.containsKey(fk.getToTable())) {
					hubIterator.remove();
					if (spokeFk != null) {
						spokeIterator.remove();
					}
				}
			}
		}


		for (Map.Entry<TableConfig,TableConfig> entry : replacementTableMap.entrySet()) {
			TableConfig hubConfig = entry.getKey();
			TableConfig spokeConfig = entry.getValue();
			// Do this part in the model, since the client node can't see both sides of the configs

			// Developer-managed keys are only kept if both sides use them
			if (!hubConfig.isUUID() || !spokeConfig.isUUID()) {
				hubConfig.setUUID(false);
				spokeConfig.setUUID(false);
			}
		}


		synchronized (tableMapByName) {
			tableMapByName.clear();

			replacementTableMap.forEach((key, value) -> tableMapByName.put(key.getTableName(), new Pair<>(key, value)));

		}
	}

	/**
	 * Addresses are split on runs of commas and spaces after trimming, so "x, y" and "x,,y" both
	 * yield x and y.
	 */
	public void validateTableConfiguration(final Collection<TableConfig> hubConfigs) throws FeedbackException, NoSuchTableException {
		// Validate admin email address
		String email = getCurrentConfig().getAdminEmail();
		if (StringUtils.isEmpty(email)) {
			if (getCurrentConfig().getSyncType() == SyncType.serverToServer) {
				throw new FeedbackException("For server-to-server syncs, an administrator email address is required.");
			} else {
				// No email address; make sure that there isn't any table that is configured for email notifications
				for (TableConfig eachConfig : hubConfigs) {
					if (ConflictStrategy.EmailAdministrator.equals(eachConfig.getConflictStrategy())) {
						throw new FeedbackException("Please enter an admin email address, or specify a different conflict resolution strategy.");
					}
				}
			}
		} else {
			// If there's an email address, then verify it
			List<String> emails = Arrays.stream(email.trim()
							.split("[, ]+"))
					.map(String::trim)
					.toList();

			for (String singleEmail : emails) {
				if (EmailInputVerifier.validateEmail(singleEmail)) {
					checkAdminEmailForVerfication(singleEmail);
				} else {
					throw new FeedbackException("Invalid email address: " + singleEmail);
				}
			}
		}

		// Make sure we can fetch the table infos
		try {
			fetchTableInfosForConfigs(source, hubConfigs);
		} catch (NoSuchTableException e) {
			// Missing tables propagate unchanged. Every other fetch failure becomes a
			// FeedbackException.
			throw e;
		} catch (Exception e) {
			throw new FeedbackException(e);
		}
	}

	public void updateSpokeTablesFromHub() {
		// Copy table options from each hub table to its spoke table
		for (Pair<TableConfig, TableConfig> pair : tableMapByName.values()) {
			// A failure on one table is only logged, so the remaining tables are still updated.
			try {
				TableConfig hubTable = pair.a;
				TableConfig spokeTable = pair.b;
				if (spokeTable != null) {
					spokeTable.clone();
					spokeTable.updateOptionsFrom(hubTable);
					spokeTable.setUUID(hubTable.isUUID());
					spokeTable.setSyncDirection(hubTable.getSyncDirection());
					spokeTable.setAutoMergeEnabled(hubTable.isAutoMergeEnabled());
					spokeTable.setConflictStrategy(hubTable.getConflictStrategy());
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Error fetching table config", e);
			}
		}
	}

	/**
	 * Hook for verifying the admin email address; currently does nothing.
	 */
	private void checkAdminEmailForVerfication(String adminEmail) {

	}

	/**
	 * Which columns are eligible to be used as primary keys for the given configClientNodes
	 *
	 * @param nodes
	 * 		the client node set that is being used for the table
	 */
	public List<ColumnInfo> getPkEligibleColumns(@NotNull ConfigClientNodes nodes, TableInfo tableInfo, TableConfig tableConfig) {
		List<ColumnInfo> columnInfos = new LinkedList<>();

		boolean isFileMaker = nodes.getDatabaseProperties() instanceof FMServerProperties || nodes.getDatabaseProperties() instanceof  FMServerPropertiesV6;
		boolean isHub = nodes.isHub();

		for (ColumnInfo columnInfo : tableInfo.getColumns(tableConfig.isLimitedToFieldsOnLayout())) {

			// Eligibility is only enforced when the database type understands field types.
			// Otherwise every column qualifies.
			if (!columnInfo.isPrimaryKeyEligible() && nodes.getDatabaseProperties().getType().isUnderstandsFieldTypes()) {
				continue;
			}

			// Developer-managed keys in writeable tables must be writeable
			if (tableConfig.isUUID() && getCurrentConfig().getSyncDirectionAdjusted(tableConfig, isHub).isWriteable() && !columnInfo.isWriteable()) {
				log.fine("Column '" + columnInfo + "' is not a valid primary key. For developer-managed keys in writeable tables, the primary key must also be writeable.");
				continue;
			}


			columnInfos.add(columnInfo);
		}

		columnInfos.sort((o1, o2) -> {
			if (o1 == null) {
				return -1;
			} else if (o2 == null) {
				return 1;
			}
			return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
		});
		return columnInfos;
	}

	/**
	 * Columns that are eligible to be used as writeback columns, i.e. those that are primary key eligible.
	 */
	public Collection<ColumnInfo> getWritebackEligibleColumns(TableConfig tableConfig, TableInfo tableInfo) {
		// Writeback eligibility uses primary-key eligibility regardless of database type.
		List<ColumnInfo> columnInfos = new LinkedList<>();
		for (ColumnInfo columnInfo : tableInfo.getColumns(tableConfig.isLimitedToFieldsOnLayout())) {
			if (columnInfo.isPrimaryKeyEligible()) {
				columnInfos.add(columnInfo);
			}
		}

		columnInfos.sort((o1, o2) -> {
			if (o1 == null) {
				return -1;
			} else if (o2 == null) {
				return 1;
			}
			return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
		});
		return columnInfos;
	}

	/**
	 * Which columns are eligible to be used as modification timestamps for the given configClientNodes
	 *
	 * @param nodes
	 * 		the client node set that is being used for the table
	 */
	public Collection<ColumnInfo> getModTimeEligibleColumns(ConfigClientNodes nodes, TableConfig config, TableInfo tableInfo) {
		List<ColumnInfo> modstampColumns = new LinkedList<>();

		// Eligible columns are the timestamp columns, sorted case-insensitively by name.
		nodes.getDatabaseProperties().getType();


		for (ColumnInfo columnInfo : tableInfo.getColumns(config.isLimitedToFieldsOnLayout())) {
			if (columnInfo.isTimestamp()) {
				modstampColumns.add(columnInfo);
			}
		}

		modstampColumns.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName()));

		return modstampColumns;
	}

	/**
	 * Which columns are eligible to be used as creation stamps for the given configClientNodes
	 *
	 * @param nodes
	 * 		the client node set that is being used for the table
	 */

	public Collection<ColumnInfo> getCreationTimeEligibleColumns(ConfigClientNodes nodes, TableConfig config, TableInfo tableInfo) {
		List<ColumnInfo> columns = new LinkedList<>();


		for (ColumnInfo columnInfo : tableInfo.getColumns(config.isLimitedToFieldsOnLayout())) {

			if (columnInfo.isTimestamp()) {
				columns.add(columnInfo);
			}
		}

		columns.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName()));

		return columns;
	}

	/**
	 * Make sure everything has a primary key set, and optionally set the modification and creation timestamp
	 */
	public void validatePrimaryKeyAndModStamps() throws FeedbackException {
		for (Pair<TableConfig, TableConfig> pair : tableMapByName.values()) {
			TableConfig sourceTableConfig = pair.a;
			boolean isSourceConfigurable = source.getDatabaseProperties().getType().isConfigureFields();
			IDatabaseType destinationType = getDestinationType();
			boolean isDestConfigurable = destinationType.isConfigureFields();



			TableInfo destTableInfo;

			if (isSourceConfigurable) {
				validateTableConfig(sourceTableConfig, source.getDatabaseProperties(), true);
			}

			@Nullable TableConfig destTableConfig = pair.b;

			// Every pair must have a spoke config by this step.
			if (destTableConfig == null) {
				throw new RuntimeException("The destination configuration has not been created yet; it should exist by now in the setup process (validatePrimaryKeyAndModStamps). Please report this issue to support@vendor.example");
			}

			// Try to fetch the table info from the server
			try {
				destTableInfo = getFirstDestination().getTableInfo(destTableConfig.getTableName(), true);
			} catch (final RemoteException e) {
				throw new FeedbackException(e);
			} catch (NoSuchTableException e) {
				// A destination table that cannot be found yet is treated as having no info.
				destTableInfo = null;
			}



			// Configure destination with source primary key info, if it's not configured
			if (getCurrentConfig().isSchemaMapped()) {
				// If it's schema mapped, then we want both sides to use write-back columns, or neither side,
				// since writeback columns must be mapped to each other
				boolean sourceWriteback = sourceTableConfig.getWriteback() != null;
				boolean destWriteback = destTableConfig.getWriteback() != null;
				// With schema mapping, writeback columns map to each other, so both sides need one
				// or neither does.
				if (sourceWriteback && !destWriteback || destWriteback && !sourceWriteback) {
					throw new FeedbackException("Writeback column must be set for the both the source and destination, or for neither.");
				}
				if (destTableConfig.getWriteback() != null && sourceTableConfig.getWriteback() == null && !sourceTableConfig.isUUID()) {
					sourceTableConfig.setWriteback(destinationType.convertToDatabaseColumn(sourceTableConfig.getPrimaryKey1(), null).orElse(null));
				}
			} else {
				// If primary keys are not selectable, take them from the destination table info
				if (!destinationType.isPrimaryKeySelectable() && destTableInfo != null) {
					if (!destinationType.isPrimaryKeySelectable()) {
						destTableConfig.setPrimaryKey1(destTableInfo.getPkColumn1().orElse(null));
						destTableConfig.setPrimaryKey2(destTableInfo.getPkColumn2().orElse(null));
					}
				} else {
					// Cloning first means the converted column is a separate object from the hub's
					// column.
					destTableConfig.setPrimaryKey1(sourceTableConfig.getPrimaryKey1() == null ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getPrimaryKey1().clone(), null).orElse(null));
					destTableConfig.setPrimaryKey2(sourceTableConfig.getPrimaryKey2() == null ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getPrimaryKey2().clone(), null).orElse(null));
				}


				destTableConfig.setModTimeColumn(sourceTableConfig.getModTimeColumn() == null ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getModTimeColumn().clone(), null).orElse(null));
				destTableConfig.setCreationTimestampColumn(sourceTableConfig.getCreationTimestampColumn() == null ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getCreationTimestampColumn().clone(), null).orElse(null));
				destTableConfig.setWriteback(sourceTableConfig.getWriteback() == null ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getWriteback().clone(), null).orElse(null));
			}

			if (isDestConfigurable) {
				validateTableConfig(destTableConfig, getFirstDestination().getDatabaseProperties(), false);

				// Write-back and primary key are compared by name.
				if (destTableConfig.getWriteback() != null && destTableConfig.getPrimaryKey1() != null && destTableConfig.getPrimaryKey1().getName().equals(destTableConfig.getWriteback().getName())) {
					if (getCurrentConfig().isSchemaMapped()) {
						throw new FeedbackException("The write-back column for the spoke must not be the same field as its primary key. Consult the MirrorSync documentation at http://docs.vendor.example for an explanation of the write-back process.");
					} else {
						throw new FeedbackException("The write-back column must not be the same field as the primary key. Consult the MirrorSync documentation at http://docs.vendor.example for an explanation of the write-back process.");
					}
				} else if (isMapFields() && !destTableConfig.isVirtual() && (sourceTableConfig.getPrimaryKey2() == null) != (destTableConfig.getPrimaryKey2() == null)) {
					// If one side has a secondary primary key, the other side needs one too
					throw new FeedbackException("Secondary primary key must be specified for both sides of " + sourceTableConfig.getTableName() + "/" + destTableConfig.getTableName());
				}
			}


		}
	}

	/**
	 * Validates the primary key and timestamp settings of one side of a table mapping.
	 *
	 * @param tableConfig
	 * 		The table configuration
	 */
	private void validateTableConfig(TableConfig tableConfig, DatabaseProperties databaseProperties, boolean hub) throws FeedbackException {
		String tableName = tableConfig.getTableName();

		if (tableConfig.getPrimaryKey1() == null) {
			throw new FeedbackException("You must specify a primary key for " + tableName);
		}

		// Only spoke tables in writeOnlyRelaxed direction may omit the modification timestamp.
		boolean timestampOptional = !hub && tableConfig.getSyncDirection() == SyncDirection.writeOnlyRelaxed;


		if (databaseProperties.getType().isConfigureFields()) {
			if (tableConfig.getModTimeColumn() == null && !timestampOptional) {
				throw new FeedbackException("You must specify a modification timestamp column for " + tableName);
			} else if (tableConfig.getModTimeColumn() != null && tableConfig.getModTimeColumn() == tableConfig.getCreationTimestampColumn()) {
				throw new FeedbackException("Creation and modification timestamps must be different in " + tableName);
			} else if (databaseProperties instanceof FMServerProperties && tableConfig.getCreationTimestampColumn() == null) {
				throw new FeedbackException("You must specify a creation timestamp column for " + tableName);
			}
		}

		// A single, non-developer-managed key on a writeable v6 table must be auto-entered (not
		// None or CreationTimestamp), except for spoke tables that are not readable.
		if (tableConfig.isWriteable(hub) && tableConfig.getPrimaryKey2() == null && !tableConfig.isUUID() && databaseProperties instanceof FileMakerPropertiesV6) {
			AutoEnter autoEnter = tableConfig.getPrimaryKey1().getAutoEnter();
			if (autoEnter == AutoEnter.None || autoEnter == AutoEnter.CreationTimestamp) {
				// Only required for the hub, or for spoke tables that are readable
				if (hub || tableConfig.getSyncDirection().isReadable()) {

					throw new FeedbackException(
							"For tables with one primary key, that key must be an auto-enter value, but "
									+ tableName
									+ '.'
									+ tableConfig.getPrimaryKey1().getName()
									+ " is not."
					);
				} else {
					log.log(Level.FINER, "Ignoring auto-enter requirement validation for one-way syncs to a non-hub table " + tableConfig);
				}
			}
		}
	}

	public boolean isMapFields() {
		return getCurrentConfig().isSchemaMapped() && getDestinationType().isConfigureFields();
	}

	/**
	 * @param hubTableNames
	 * 		Which hub tables (i.e. layouts) we should fetch table infos for, or null for all tables
	 * @param clearExistingKeys
	 *        Whether to get rid of existing foreign key mappings and completely re-detect them.
	 * 		If false, then valid existing foreign keys are preserved in the TableConfig.
	 */
	public void autoDetectForeignKeys (@Nullable final Collection<String> hubTableNames, boolean clearExistingKeys)
			throws MirrorSyncException, RemoteException, NoSuchTableException {

		MirrorConfig config;
		synchronized (this) {
			config = getCurrentConfig();
		}

		List<TableConfig> hubConfigs = getAllHubTableConfigs();

		Map<String,TableInfo> tableInfos;
		// null means every hub table currently in the map.
		if (hubTableNames == null) {
			tableInfos = source.getTableInfos(getSourceTableNames(), true);
		} else {
			tableInfos = source.getTableInfos(hubTableNames, true);
		}

		Map<String,Set<ForeignKeyInfo>> keys =
				getConfigServer().autoDetectForeignKeys(source.getDatabaseProperties(), hubConfigs, tableInfos.values(), config.getName());

		for (TableConfig eachTableConfig : getHubTableConfigsCurrent()) {
			if (keys.containsKey(eachTableConfig.getTableName())) {
				Set<ForeignKeyInfo> detectedFKs = keys.get(eachTableConfig.getTableName());

				if (clearExistingKeys) {
					eachTableConfig.getForeignKeys().clear();
				} else {
					// Iterate over the existing entries and remove them from our auto-detected list; drop invalid ones
					Iterator<ForeignKeyInfo> existingFkIterator = eachTableConfig.getForeignKeys().iterator();
					while (existingFkIterator.hasNext()) {
						ForeignKeyInfo existingFk = existingFkIterator.next();

						detectedFKs.remove(existingFk);

						// An existing key stays only if its from column is a data column, its
						// target is non-null and found in the config, and validate() passes.
						boolean isValid = eachTableConfig.getDataColumnWithName(existingFk.getFromColumn()).isPresent() && existingFk.getToTable() != null;
						if (isValid) {
							// Exception means invalid
							try {
								config.getHubTableWithName(existingFk.getToTable());
								existingFk.validate();
							} catch (Exception e) {
								isValid = false;
							}
						}

						if (!isValid) {
							log.warning("Removing foreign key from " + eachTableConfig.getTableName() + " because it is not valid: " + existingFk);
							existingFkIterator.remove();
						}
					}
				}

				// Now the detected list is a list of entries that don't exist in the table config
				for (ForeignKeyInfo fk : detectedFKs) {
					// A detected key is added only when its from column syncs and its target table
					// is part of the map.
					boolean fromColumnIsInConfiguration = eachTableConfig.getDataColumns().stream().anyMatch(column -> column.getName().equals(fk.getFromColumn()));
					boolean toTableIsInConfiguration = hubConfigs.stream().anyMatch(tableConfig -> tableConfig.getTableName().equals(fk.getToTable()));
					if (fromColumnIsInConfiguration && toTableIsInConfiguration) {
						eachTableConfig.getForeignKeys().add(fk);
					} else if (!fromColumnIsInConfiguration) {
						log.config("Not adding foreign key " + fk + " because the column is not a syncing field in that table");
					} else {
						log.config("Not adding foreign key " + fk + " because the destination table is not included in the sync");
					}
				}
			}
		}
	}

	/**
	 * Unmodifiable live view of the map's keys, so later map changes show through.
	 */
	public Collection<String> getSourceTableNames() {
		return Collections.unmodifiableCollection(tableMapByName.keySet());
	}

	/**
	 * Get all hub tables that can be "related", i.e. those with exactly one primary key, sorted by name.
	 *
	 * @param foreignKey
	 * 		the foreign key for which we are trying to return related tables
	 */
	public @NotNull List<String> getRelatedTableNames(ForeignKeyInfo foreignKey) {
		ArrayList<String> tableNames = new ArrayList<>(tableMapByName.size());

		for (Pair<TableConfig,TableConfig> pair : tableMapByName.values()) {
			TableConfig hubTableConfig = pair.a;
			if (hubTableConfig.getPrimaryKeys().size() == 1) {
				tableNames.add(hubTableConfig.getTableName());
			} else {
				log.log(Level.FINE, "Excluding " + hubTableConfig + ", since count of primary keys != 1");
			}
		}

		tableNames.sort(String.CASE_INSENSITIVE_ORDER);
		return tableNames;
	}

	public boolean isUserConflictResolutionSupported() {
		return (getDestinationType() instanceof FileMakerGo) ||
				(getDestinationType() instanceof FileMakerGoV6) ||
				(source.getDatabaseProperties().getType() instanceof FileMakerGo) ||
				(source.getDatabaseProperties().getType() instanceof FileMakerGoV6);
	}

	/**
	 * Returns the hub table with the given name, or throws an exception
	 */
	public TableConfig getSourceTableNamed(String tableName) {
		Pair<TableConfig, TableConfig> pair = tableMapByName.get(tableName);
		TableConfig result = pair == null ? null : pair.a;
		if (result == null) {
			throw new IllegalArgumentException("There is no source table named " + tableName);
		}
		return result;
	}

	public TableConfig getDestTableNamed(String tableName) {
		Pair<TableConfig, TableConfig> pair = tableMapByName.get(tableName);
		TableConfig result = pair == null ? null : pair.b;
		if (result == null) {
			throw new IllegalArgumentException("There is no destination table named " + tableName);
		}
		return result;
	}

	/**
	 * After we know which tables are configured, run this method to compute the field mappings
	 * @param index what table index to compute; null to compute all of them
	 */
	void setAllFieldMappings(@Nullable Integer index) throws FeedbackException, RemoteException {
		// Add fields regardless of whether it's schema mapped or not, since we might be switching backwards and forwards from schema-mapped mode
		int n = 0;
		List<TableConfig> spokeConfigsToPostProcess = new ArrayList<>(tableMapByName.size());
		for (Map.Entry<String,Pair<TableConfig,TableConfig>> entry : tableMapByName.entrySet()) {
			if (index == null || index == n) {
				var pair = entry.getValue();

				TableConfig hubConfig = pair.a;
				@Nullable TableConfig spokeConfig = pair.b;

				if (spokeConfig != null) {
					addFieldMappings(hubConfig, spokeConfig, n);
					establishForeignKeys(hubConfig, spokeConfig);
					spokeConfigsToPostProcess.add(spokeConfig);
				}
			}
			n++;
		}

		// Database properties are written back only when this is not a dynamic reconfiguration.
		writeToConfig(getCurrentConfig(), !dynamicReconfig);

		try {
			List<TableConfig> updatedSpokeConfigs = getConfigServer().postProcessTableConfiguration(getFirstDestination().getDatabaseProperties(), getCurrentConfig(), spokeConfigsToPostProcess);
			for (TableConfig updatedSpokeConfig : updatedSpokeConfigs) {
				// Find which config it matches, replace it
				for (Entry<String,Pair<TableConfig,TableConfig>> entry : tableMapByName.entrySet()) {

					var pair = entry.getValue();

					if (pair.b == null ) continue;
					if (pair.b.getTableName().equals(updatedSpokeConfig.getTableName())) {
						// Replacing the value through Entry.setValue is not a structural change,
						// so iterating the LinkedHashMap's entry set continues normally. Matching
						// is by spoke table name, so every pair with that spoke name gets the
						// updated config.
						entry.setValue(new Pair<>(pair.a, updatedSpokeConfig));
					}
				}
			}
		} catch (Exception e) {
			// A missing spoke database, whether thrown directly or as the cause, is only logged.
			// Every other post-processing failure aborts with FeedbackException.
			if ((e instanceof NoSuchDatabaseException) || (e.getCause() instanceof NoSuchDatabaseException)) {
			   // Spoke database probably hasn't been created, so this would fail anyway. Ignore
			   log.log(Level.INFO, "Couldn't run postProcessTableConfiguration on first destination database: " + getFirstDestination().getDatabaseProperties() +
					   " for spoke configs: " + spokeConfigsToPostProcess +
					   ". This is probably because the database doesn't exist on the spoke yet; so will ignore.", e);
			} else {
				throw new FeedbackException(e);
			}
		}

		// Pass 2: Now make sure the fields are set
		n = 0;
		for (var pair : tableMapByName.values()) {
			if (index == null || index == n) {
				TableConfig hubConfig = pair.a;
				@Nullable TableConfig spokeConfig = pair.b;

				if (spokeConfig != null) {
					validateFieldMappings(hubConfig, spokeConfig);
				}
			}
			n++;
		}
	}

	/**
	 * The pair is found by identity, and n is its position in the map. A hub config that is not in
	 * the map is silently ignored.
	 */
	void validateFieldMappings(TableConfig hubConfig) throws FeedbackException {
		int n = 0;
		for (var pair : tableMapByName.values()) {
			if (hubConfig != pair.a) {
				n++;
				continue;
			}
			final @Nullable TableConfig spokeConfig = pair.b;
			if (spokeConfig == null) {
				throw new RuntimeException("The destination configuration has not been created yet; it should exist by now in the setup process (validateFieldMappings). Please report this issue to support@vendor.example");
			}

			addFieldMappings(hubConfig, spokeConfig, n);

			validateFieldMappings(hubConfig, spokeConfig);
			break;
		}
	}

	/**
	 * Requires generated rows at tableIndex. A null slot throws IllegalArgumentException. Both
	 * configs' data columns and ignored fields are rebuilt entirely from those rows.
	 */
	private void addFieldMappings(@NotNull TableConfig hubConfig, @NotNull TableConfig spokeConfig, int tableIndex) throws FeedbackException {

		List<MappingRow> mappingRows = mappings.get(tableIndex);
		if (mappingRows == null) {
			throw new IllegalArgumentException("No mapping rows for index " + tableIndex + ". Mappings: " + mappings);
		}

		// 'recid' is reserved in FileMaker Server hubs
		if (getCurrentConfig().getHubDatabaseProperties() != null) {

			if (getCurrentConfig().getHubDatabaseProperties().getType()instanceof FileMakerServer) {

				for (MappingRow row : mappingRows) {
					if (row.sourceField != null && "recid".equalsIgnoreCase(row.sourceField.getName()) && row.isSync()) {
						throw new FeedbackException("You cannot sync a field named 'recid'; that is a reserved field name in FileMaker Server. Either rename the field or remove it from the sync (table " + hubConfig.getTableName() + ")");
					}
				}
			}
		}

		hubConfig.clearDataColumns();
		spokeConfig.clearDataColumns();
		hubConfig.clearIgnoredFields();
		spokeConfig.clearIgnoredFields();

		// Pass 1: Add fields and ignored fields. We always set fields, regardless of whether it's schema mapped or not
		boolean mapFields = shouldDisplayFieldMapping();

		for (MappingRow row : mappingRows) {
			// Synced data-column rows are added. When the mapping pane is not shown, rows with map
			// false are added too.
			if ((row.isSync() && row.dataColumn) || (!row.map && !mapFields)) {

				if (row.sourceField == null) {
					log.warning("Cannot add row " + row + " to data columns, because the source field is null. Dest field: " + row.getDestField());
					continue;
				}
				if (row.getDestField() == null) {
					log.warning("Cannot add row " + row + " to data columns, because the dest field is null. Source field: " + row.sourceField);
					continue;
				}

				hubConfig.addDataColumn(row.sourceField);
				spokeConfig.addDataColumn(row.getDestField());
			} else if (row.sourceField != null && row.getDestField() != null && StringUtils.isEmpty(row.disabledReason) && !row.map) {
				hubConfig.addIgnoredField(row.sourceField.getName());
				spokeConfig.addIgnoredField(row.getDestField().getName());
			}
		}

		// If keys are compound, then make sure they are "sync" even if they are not marked as sync
		if (hubConfig.getPrimaryKey2() != null) {
			// Run a sanity check, if there's a TableConfig.MISSING_COLUMN then they deselected it on one of the sides; skip that table
			boolean anyPkMissing =
					(hubConfig.getPrimaryKey1() != null && TableConfig.MISSING_COLUMN.getName().equals(hubConfig.getPrimaryKey1().getName())) ||
					TableConfig.MISSING_COLUMN.getName().equals(hubConfig.getPrimaryKey2().getName()) ||
					(spokeConfig.getPrimaryKey1() != null && TableConfig.MISSING_COLUMN.getName().equals(spokeConfig.getPrimaryKey1().getName())) ||
					(spokeConfig.getPrimaryKey2() != null && TableConfig.MISSING_COLUMN.getName().equals(spokeConfig.getPrimaryKey2().getName()));

			if (!anyPkMissing) {
				// Add each primary key pair as data columns if neither side has it yet
				if ((hubConfig.getPrimaryKey1() != null && !hubConfig.dataColumnsContain(hubConfig.getPrimaryKey1())) &&
					(spokeConfig.getPrimaryKey1() != null && !spokeConfig.dataColumnsContain(spokeConfig.getPrimaryKey1()))) {

					hubConfig.addDataColumn(hubConfig.getPrimaryKey1());
					spokeConfig.addDataColumn(spokeConfig.getPrimaryKey1());
				}
				if ((hubConfig.getPrimaryKey2() != null && !hubConfig.dataColumnsContain(hubConfig.getPrimaryKey2())) &&
					(spokeConfig.getPrimaryKey2() != null && !spokeConfig.dataColumnsContain(spokeConfig.getPrimaryKey2()))) {

					hubConfig.addDataColumn(hubConfig.getPrimaryKey2());
					spokeConfig.addDataColumn(spokeConfig.getPrimaryKey2());
				}

			}
		}


		// Removal is repeated because a placeholder may appear more than once.
		while (hubConfig.dataColumnsContain(TableConfig.MISSING_COLUMN)) {
			hubConfig.removeDataColumn(TableConfig.MISSING_COLUMN);
		}
		while (spokeConfig.dataColumnsContain(TableConfig.MISSING_COLUMN)) {
			spokeConfig.removeDataColumn(TableConfig.MISSING_COLUMN);
		}
	}

	private void validateFieldMappings(@NotNull TableConfig hubConfig, @NotNull TableConfig spokeConfig) throws FeedbackException {

		boolean validateSpoke = !spokeConfig.isVirtual();

		new TableConfigValidator().validateConfig(source, hubConfig);
		if (validateSpoke) {
			new TableConfigValidator().validateConfig(getFirstDestination(), spokeConfig);
		}


		new TableConfigValidator().validate(this, hubConfig, spokeConfig);



		// configuredTables is filled by generateRows when a hub table has data columns. A virtual
		// spoke skips both the spoke validation and this check.
		if (validateSpoke && !isTableConfigured(hubConfig)) {
			throw new FeedbackException("You have not configured table " + hubConfig + " yet.");
		}
	}


	/**
	 * At a given table config index, the list of rows to use for determining source and destination fields
	 */
	private List<List<MappingRow>> mappings;

	private final boolean dynamicReconfig;

	List<List<MappingRow>> getMappings() {
		return mappings;
	}

	/**
	 * Generate the foreign keys in each spoke table config from the foreign keys in the corresponding hub table config
	 */
	public void establishForeignKeys() {
		for (Entry<String,Pair<TableConfig,TableConfig>> entry : tableMapByName.entrySet()) {
			var pair = entry.getValue();
			TableConfig hubConfig = pair.a;
			@Nullable TableConfig spokeConfig = pair.b;
			if (spokeConfig != null) {
				establishForeignKeys(hubConfig, spokeConfig);
			}
		}
	}

	/**
	 * Destination keys are rebuilt from scratch. A hub key that cannot be translated is removed
	 * from the hub config as well.
	 */
	private void establishForeignKeys(TableConfig sourceConfig, TableConfig destConfig) {
		destConfig.getForeignKeys().clear();
		Iterator<ForeignKeyInfo> it = sourceConfig.getForeignKeys().iterator();
		while (it.hasNext()) {
			ForeignKeyInfo foreignKeyInfo = it.next();

			// Create a temp config with this from/to table mapping so it can be easily translated by MirrorConfig
			MirrorConfig mirrorConfig = createTempConfig();

			try {
				ForeignKeyInfo destForeignKey = mirrorConfig.translateForeignKeyInfo(sourceConfig, destConfig, foreignKeyInfo, true);

				destConfig.getForeignKeys().add(destForeignKey);
			} catch (IllegalArgumentException e) {
				log.log(Level.WARNING, "Removing foreign key '"+foreignKeyInfo+"' from table config '"+sourceConfig+"' due to an error: " + e.getLocalizedMessage(), e);
				it.remove();
			}
		}
	}

	/**
	 * Fetch the TableInfo for each table and set mappings, but do not update the MirrorConfig.
	 *
	 * @param tableIndex The table mapping index to generate, or null for all
	 * @param useHubConfigIfSpokeIsMissing if spoke contains no such table, then use hub instead of propagating errors
	 */
	public void updateFieldMappings(@Nullable Integer tableIndex, boolean useHubConfigIfSpokeIsMissing) throws MirrorSyncException, NoSuchTableException {
		if (tableIndex == null) {
			// Fetch all table infos up front, so missing tables fail early
			try {
				source.getTableInfos(tableMapByName.keySet(), useHubConfigIfSpokeIsMissing);

				List<String> destTableNames = tableMapByName.values().stream().filter(tablePair -> tablePair.b != null).map(tablePair -> tablePair.b.getTableName()).collect(Collectors.toList());
				getFirstDestination().getTableInfos(destTableNames, useHubConfigIfSpokeIsMissing);
			} catch (RemoteException e) {
				throw new MirrorSyncException(e);
			}
		}


		if (tableIndex == null) {
			// With index null, a null slot is appended for every pair, so the slot positions match
			// the map position n at which generateRows stores rows.
			mappings = new ArrayList<>(tableMapByName.size());
		} else if (mappings == null) {
			// Initialize empty slots
			mappings = new ArrayList<>(tableMapByName.size());
			for (int n = 0; n < tableMapByName.size(); n++) {
				mappings.add(null);
			}

		}

		int n = -1;
		for (Pair<TableConfig,TableConfig> pair : tableMapByName.values()) {
			n++;
			if (tableIndex != null && tableIndex != n) {
				continue;
			}

			TableConfig sourceConfig = pair.a;
			@Nullable TableConfig destConfig = pair.b;

			if (destConfig == null) {
				// No destination table assigned, so don't bother with field mapping
				if (tableIndex == null) {
					mappings.add(null);
				}
				continue;
			}
			if (tableIndex != null) {
				generateRows(tableIndex, sourceConfig, destConfig, useHubConfigIfSpokeIsMissing);
				break;
			} else {
				mappings.add(null);
				generateRows(n, sourceConfig, destConfig, useHubConfigIfSpokeIsMissing);
			}
		}
	}

	private void generateRows(int whichTable, @NotNull TableConfig sourceConfig, @NotNull TableConfig destConfig, boolean useHubConfigIfSpokeIsMissing) throws MirrorSyncException, NoSuchTableException {

		MirrorConfig config;
		synchronized (this) {
			config = getCurrentConfig();
		}

		try {
			TableInfo sourceInfo = source.getTableInfo(sourceConfig.getTableName(), useHubConfigIfSpokeIsMissing);
			sourceConfig.refreshFrom(sourceInfo, false);

			TableInfo destInfo = getFirstDestination().getTableInfo(destConfig.getTableName(), useHubConfigIfSpokeIsMissing);
			destConfig.refreshFrom(destInfo, getDestinationType().isDynamicFields());

			boolean isConfigured = sourceConfig.getDataColumnsCount() > 0;

			if (isConfigured) {
				addConfiguredTable(sourceConfig);
			}

			int sourceInfoColumnCount = sourceInfo.getColumns(sourceConfig.isLimitedToFieldsOnLayout()).size();
			List<MappingRow> mappingRows = new ArrayList<>(sourceInfoColumnCount);

			Set<String> sourceFieldsConfigured = new HashSet<>(sourceInfoColumnCount);
			Set<String> destFieldsConfigured = new HashSet<>(getDestinationType().isDynamicFields() ? sourceInfoColumnCount : destInfo.getColumns(destConfig.isLimitedToFieldsOnLayout()).size());

			Set<String> lockedSourceFieldSet = new HashSet<>(sourceInfoColumnCount);
			Set<String> lockedDestFieldSet = new HashSet<>(sourceInfoColumnCount);

			// Add the primary key first
			if (sourceConfig.getPrimaryKey1() != null && sourceConfig.isUUID() && sourceConfig.getPrimaryKey2() == null && destConfig.getPrimaryKey1() != null && !destConfig.getPrimaryKey1().getName().equals(TableConfig.MISSING_COLUMN.getName())) {
				// Special case where primary keys must be lined up
				mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getPrimaryKey1(), destConfig.getPrimaryKey1(), true, true, "Developer-managed primary keys must be mapped to each other.", false));
				sourceFieldsConfigured.add(sourceConfig.getPrimaryKey1().getName());
				destFieldsConfigured.add(destConfig.getPrimaryKey1().getName());
			} else {
				// A single primary key is marked as configured without a row, so it never appears
				// among the ordinary rows. Compound key columns are not marked here and get rows
				// later.
				if (sourceConfig.getPrimaryKey1() != null && sourceConfig.getPrimaryKey2() == null) {
					sourceFieldsConfigured.add(sourceConfig.getPrimaryKey1().getName());
				}
				if (destConfig.getPrimaryKey1() != null && destConfig.getPrimaryKey2() == null && !destConfig.getPrimaryKey1().getName().equals(TableConfig.MISSING_COLUMN.getName())) {
					// If a key is already specified, then add it to the destination field set
					destFieldsConfigured.add(destConfig.getPrimaryKey1().getName());
				} else if (sourceConfig.getPrimaryKey1() != null) {
					// No destination key is set yet, so a column with the same name as the hub key
					// becomes the destination key. It is added as an unlocked mapped row.
					Optional<ColumnInfo> matchingDestPrimaryKey1 = getFirstDestination().getColumnWithName(destInfo, sourceConfig.getPrimaryKey1().getName(), false);
					matchingDestPrimaryKey1.ifPresent(destCol -> {
						destConfig.setPrimaryKey1(destCol);

						mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getPrimaryKey1(), destConfig.getPrimaryKey1(), true, false, null, false));
						destFieldsConfigured.add(destCol.getName());

					});
				}
			}


			// The source writeback must exist in the source table info. On the destination,
			// existence is only checked when fields are not dynamic, because dynamic-field columns
			// will be created.
			if (sourceConfig.getWriteback() != null && sourceInfo.getColumnWithName(sourceConfig.getWriteback().getName(), false).isPresent()) {
				if (destConfig.getWriteback() != null && (getDestinationType().isDynamicFields() || destInfo.getColumnWithName(destConfig.getWriteback().getName(), false).isPresent())) {
					// Both source and dest have a writeback column; match it up
					lockedSourceFieldSet.add(sourceConfig.getWriteback().getName());
					lockedDestFieldSet.add(destConfig.getWriteback().getName());

					mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getWriteback(), destConfig.getWriteback(), true, true, "Writeback columns must be mapped to each other.", true));

					sourceFieldsConfigured.add(sourceConfig.getWriteback().getName());
					destFieldsConfigured.add(destConfig.getWriteback().getName());

				}
			}

			// The source mod-time column is marked as configured even when the destination has
			// none. In that case it gets no row at all.
			if (sourceConfig.getModTimeColumn() != null) {
				sourceFieldsConfigured.add(sourceConfig.getModTimeColumn().getName());
				if (destConfig.getModTimeColumn() != null ) {
					mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getModTimeColumn(), destConfig.getModTimeColumn(), true, true,
							"Modification timestamp columns must be mapped to each other", false));

					destFieldsConfigured.add(destConfig.getModTimeColumn().getName());
				}
			}

			if (sourceConfig.getCreationTimestampColumn() != null) {
				sourceFieldsConfigured.add(sourceConfig.getCreationTimestampColumn().getName());
			}
			if (destConfig.getCreationTimestampColumn() != null && sourceConfig.getCreationTimestampColumn() != null) {
				destFieldsConfigured.add(destConfig.getCreationTimestampColumn().getName());
			}

			// A creation-timestamp row is added only when both sides have the column. Otherwise
			// the source column, already marked as configured above, gets no row.
			if (sourceConfig.getCreationTimestampColumn() != null && sourceInfo.getColumnWithName(sourceConfig.getCreationTimestampColumn().getName(), false).isPresent()) {
				if (destConfig.getCreationTimestampColumn() != null && (getDestinationType().isDynamicFields() || destInfo.getColumnWithName(destConfig.getCreationTimestampColumn().getName(), false).isPresent())) {
					// Both have a creation timestamp column; do the mapping
					mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getCreationTimestampColumn(), destConfig.getCreationTimestampColumn(), true, true, "Creation timestamps always sync to each other.", true));
				}
			}


			List<MappingRow> previousMappingList;
			try {
				 // For a full refresh (index null) this slot was just added as null, so no
				 // previous rows exist and custom mappings start over. A single-index refresh
				 // reads the rows left by the earlier run, so user choices carry over.
				 previousMappingList = mappings.get(whichTable);
			} catch (Exception e) {
				throw e;
			}
			Map<String,MappingRow> previousMapping;

			if (previousMappingList != null) {
				previousMapping = new HashMap<>(previousMappingList.size());
				for (MappingRow row : previousMappingList) {
					ColumnInfo sourceField = row.sourceField;
					if (sourceField != null && !TableConfig.MISSING_COLUMN.getName().equals(sourceField.getName())) {

						// Refresh the source and dest columns of mapped rows
						if (row.map && row.getDestField() != null) {
							ColumnInfo sourceColumn = sourceInfo.getColumnWithName(sourceField.getName(), false).orElse(null);
							ColumnInfo destColumn = destInfo.getColumnWithName(row.getDestField().getName(), false).orElse(null);

							// Additional step for dynamic fields that we missed
							if (destColumn == null && getDestinationType().isDynamicFields() && sourceColumn != null) {
								destColumn = duplicateSourceColumn(sourceColumn);
							}

							row = new MappingRow(config, sourceConfig, destConfig, sourceColumn, destColumn, row.map, row.locked, row.disabledReason, true);
						}
						previousMapping.put(sourceField.getName(), row);
					}
				}
			} else {
				previousMapping = new HashMap<>();
			}


			if (!getDestinationType().isDynamicFields()) {
				// Index matching is only valid because addFieldMappings always appends hub and
				// spoke data columns in pairs, so position i on one side belongs to position i on
				// the other. If the counts differ, that alignment is lost. Previous rows are then
				// cleared and every column is re-matched by name below, so custom mappings are
				// dropped.
				if (sourceConfig.getDataColumns().size() == destConfig.getDataColumns().size()) {
					// Exactly the same size, match up indices


					Iterator<ColumnInfo> destIterator = destConfig.getDataColumns().iterator();
					for (ColumnInfo sourceColumn : sourceConfig.getDataColumns()) {
						// add returns false when the column was already taken by a key, writeback
						// or timestamp row, which prevents a duplicate row. The destination column
						// is still marked as used below.
						boolean shouldAddRow = sourceFieldsConfigured.add(sourceColumn.getName());

						@NotNull final ColumnInfo matchingDestColumn = destIterator.next();

						if (shouldAddRow) {
							// Double check that neither contains a missing column marker, this happens when a column has been removed
							if (!TableConfig.MISSING_COLUMN.getName().equals(sourceColumn.getName()) && !TableConfig.MISSING_COLUMN.getName().equals(matchingDestColumn.getName())) {
								MappingRow previousRow = previousMapping.get(sourceColumn.getName());

								if (previousRow != null) {
									mappingRows.add(previousRow);

									if (previousRow.getDestField() != null) {
										destFieldsConfigured.add(previousRow.getDestField().getName());
									}
								} else {
									boolean locked = lockedSourceFieldSet.contains(sourceColumn.getName());
									mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, matchingDestColumn, true, locked, null, true));
									destFieldsConfigured.add(matchingDestColumn.getName());
								}
							} else {
								log.finest("Skip sourceColumn " + sourceColumn + " and dest column " + matchingDestColumn + " because one or both has been removed from the database");
							}
						}

						// The destination column is marked as used even when its source column was
						// skipped, so it will not reappear as a destination-only row.
						destFieldsConfigured.add(matchingDestColumn.getName());
					}
				} else {
					// Column counts differ, so re-match by name
					previousMapping.clear();

					String message = "Source config has " + sourceConfig.getDataColumns().size() + " columns, but dest config has " + destConfig.getDataColumns().size() + ". These are matched by index and must contain the same number of items. Will re-match all columns by name, ignoring previous custom mappings" +
							"\nSource config list: " + sourceConfig.getDataColumns()
							+ "\nDest config list: " + destConfig.getDataColumns();

					log.log(Level.WARNING,  message);
				}
			}

			// Now add a row for any remaining source columns that weren't already in
			for (ColumnInfo sourceColumn : sourceInfo.getColumns(sourceConfig.isLimitedToFieldsOnLayout())) {
				if (!sourceFieldsConfigured.contains(sourceColumn.getName()) && !TableConfig.MISSING_COLUMN.getName().equals(sourceColumn.getName())) {
					@Nullable ColumnInfo matchingDestColumn = getFirstDestination().getColumnWithName(destInfo, sourceColumn.getName(), false).orElse(null);

					if (matchingDestColumn == null && getDestinationType().isDynamicFields()) {
						matchingDestColumn = duplicateSourceColumn(sourceColumn);
					}

					// A destination column that is already claimed is treated as unmatched, so no
					// destination field is mapped twice. A previous row for the source column can
					// still be reused.
					if (matchingDestColumn != null && destFieldsConfigured.contains(matchingDestColumn.getName())) {
						matchingDestColumn = null;
					}

					MappingRow previousRow = previousMapping.get(sourceColumn.getName());
					// When the destination database is being created, source columns without a
					// counterpart get no row at all. Otherwise they get an unmapped row.
					if (matchingDestColumn == null && previousRow == null) {
						// No destination column and no previous mapping
						if (isCreateDatabase()) {
							log.info("Skipping column " + sourceColumn.getName() + " because there is no matching destination column, and we're creating the destination database");
						} else {
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, null, false, false, null, true));
						}
					} else {
						boolean locked = lockedSourceFieldSet.contains(sourceColumn.getName());
						if (previousRow != null) {
							// Use a previous mapping!
							mappingRows.add(previousRow);
							matchingDestColumn = previousRow.getDestField();
						} else if (!locked && config.isSchemaMapped() && sourceConfig.getIgnoredFields().contains(sourceColumn.getName())) {
							// Schema mapped: keep previously ignored fields unmapped
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, matchingDestColumn, false, false, null, true));
						} else if (!locked) {
							// Passes null rather than true or false for map.
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, matchingDestColumn, null, false, null, true));
						} else {
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, matchingDestColumn, true, true, null, true));
						}

						if (matchingDestColumn != null) {
							destFieldsConfigured.add(matchingDestColumn.getName());
						} else {
							log.finest("No matching dest column found for source column named '" + sourceColumn.getName() + "'");
						}
					}
					sourceFieldsConfigured.add(sourceColumn.getName());
				}
			}

			if (!getDestinationType().isDynamicFields()) {
				// Do a pass for the destination columns that we didn't find yet
				for (ColumnInfo destColumn : destInfo.getColumns(destConfig.isLimitedToFieldsOnLayout())) {
					// Destination columns that nothing claimed are listed with a null source. They
					// are mapped and locked only when they are the locked writeback column.
					if (!destFieldsConfigured.contains(destColumn.getName())) {
						if (TableConfig.MISSING_COLUMN.getName().equals(destColumn.getName())) {
							log.finest("Removing destination missing column from sync");
						} else {

							boolean locked = lockedDestFieldSet.contains(destColumn.getName());
							if (locked) {
								mappingRows.add(new MappingRow(config, sourceConfig, destConfig, null, destColumn, true, true, null, true));
							} else {
								mappingRows.add(new MappingRow(config, sourceConfig, destConfig, null, destColumn, false, false, null, true));
							}
						}
					}
				}
			}

			// Sort by source field name, then destination field name; rows without a field go last
			mappingRows.sort(new Comparator<>() {
				public int compare(MappingRow o1, MappingRow o2) {
					int result = compare(o1.sourceField, o2.sourceField);
					if (result == 0) {
						result = compare(o1.getDestField(), o2.getDestField());
					}
					return result;
				}

				private int compare(ColumnInfo c1, ColumnInfo c2) {
					if (c1 == null || c2 == null) {
						if (c1 != null) {
							return -1;
						} else if (c2 != null) {
							return 1;
						} else {
							return 0;
						}
					}

					return c1.getName().compareTo(c2.getName());
				}
			});

			// The slot must already exist. updateFieldMappings creates it before calling this
			// method.
			mappings.set(whichTable, mappingRows);
		} catch (RemoteException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The source column is cloned so it stays unchanged. The copy becomes writeable with no
	 * auto-enter, since the field will be created.
	 */
	@NotNull private ColumnInfo duplicateSourceColumn(ColumnInfo sourceColumn) {
		ColumnInfo destColumn = sourceColumn.clone();
		// Matched column doesn't exist yet, just use the source to duplicate it since we'll be adding the fields
		destColumn.setWriteable(true);
		destColumn.setAutoEnter(AutoEnter.None);
		return destColumn;
	}

	/**
	 * Get the SQL schema to create the virtual spoke tables in the given database.
	 *
	 * @return the SQL from the config server
	 */
	public String generateFileMakerTableSchema(ConfigClientNodes configNodes) throws RemoteException, MirrorSyncException {
		// The source is null when generating for the hub. Every pair must have a spoke config.
		DatabaseProperties source = configNodes.isHub() ? null : getSource().getDatabaseProperties();

		List<TableConfig> configsToCreate = tableMapByName.values().stream().map(pair -> pair.b).filter(TableConfig::isVirtual).collect(Collectors.toList());

		DatabaseProperties properties = configNodes.getDatabaseProperties();
		try {
			return getConfigServer().createTableSQL(properties, source, configsToCreate);
		} catch (NoSuchDatabaseException e) {
			throw new MirrorSyncException(e);
		}
	}

	/**
	 * Get a user friendly list of information that identifies all the destinations in this set
	 */
	public String getDestinationDescriptions() {
		StringBuilder sb = new StringBuilder();
		for (ConfigClientNodes eachDest : getDestinations()) {
			if (!sb.isEmpty()) {
				sb.append(", ");
			}

			sb.append(eachDest.getDatabaseProperties().getDescription());
		}
		return sb.toString();
	}

	/**
	 * Make sure all foreign keys are valid in all table configs.
	 *
	 * @param attemptRepair
	 * 		If true, then we'll remove invalid foreign keys and allow the user to proceed. If false, be strict about
	 * 		the requirements and throw an exception.
	 */
	public void validateForeignKeys(boolean attemptRepair) throws FeedbackException {
		for (Pair<TableConfig,TableConfig> value : tableMapByName.values()) {

			TableConfig hubTableConfig = value.a;

			Set<String> fkColums = new HashSet<>(hubTableConfig.getForeignKeys().size());
			Iterator<ForeignKeyInfo> iterator = hubTableConfig.getForeignKeys().iterator();
			while (iterator.hasNext()) {
				ForeignKeyInfo key = iterator.next();
				try {
					key.validate();

					if (hubTableConfig.getDataColumns().stream().noneMatch(col -> col.getName().equals(key.getFromColumn()))) {
						throw new FeedbackException("For table '" + hubTableConfig.getTableName() + "', the relationship to '" +
								key.getToTable() + "' is not valid, because the foreign key column '" + key.getFromColumn() +
								"' is not configured to sync.");
					}


					// A from column may carry only one foreign key. A second key on the same
					// column fails.
					if (!fkColums.add(key.getFromColumn())) {
						throw new FeedbackException(hubTableConfig.getTableName() + " has foreign key " + key.getFromColumn() + " mapped to more than one entity; this is not allowed. Remove one.");
					}

				} catch (FeedbackException e) {
					if (attemptRepair) {
						log.log(Level.WARNING, "Removing foreign key " + key + " because of a validation error: " + e);
						iterator.remove();
					} else {
						throw e;
					}
				}
			}

			// This runs after repair, so a key removed above can make the compound-key check fail.
			// That check is never repaired.
			if (!hubTableConfig.isUUID() && hubTableConfig.getPrimaryKey2() != null) {
				Set<String> pkColumnNames = new HashSet<>(2);
				for (ColumnInfo pk : hubTableConfig.getPrimaryKeys()) {
					pkColumnNames.add(pk.getName());
				}
				for (ForeignKeyInfo foreignKeyInfo : hubTableConfig.getForeignKeys()) {
					pkColumnNames.remove(foreignKeyInfo.getFromColumn());
				}
				if (!pkColumnNames.isEmpty()) {
					throw new FeedbackException("Table '" + hubTableConfig.getTableName() + "' uses compound primary keys, and is MirrorSync-managed. All portions of the compound key should be defined as foreign keys, but these columns are not: " + pkColumnNames);
				}
			}
		}
	}

	/**
	 * Validate configuration name.
	 *
	 * @param config
	 * 		the current config, so we allow it to be the same as itself
	 */
	public void validateNewConfigurationName(MirrorConfig config) throws FeedbackException {
		if (StringUtils.isEmpty(config.getName())) {
			throw new FeedbackException("You must provide a configuration name.");
		}

		try {
			// Reusing a name is allowed only for the configuration with the same id.
			for (MirrorConfig serverConfig : configServer.getConfigurations()) {
				if (config.getName().equals(serverConfig.getName()) && !config.getId().equals(serverConfig.getId())) {
					throw new FeedbackException("There is already a configuration named '" + config.getName() + "', please pick a different one.");
				}
			}
		} catch (RemoteException e) {
			throw new FeedbackException("Cannot communicate with MirrorSync server, please quit and restart the configuration client.");
		}
	}

	/**
	 * @return true if we should display things like the write-back, modtimestamp, and creationtimestamp for destination
	 */
	public boolean isSpokeSchemaNeeded() {
		try {
			return configServer.isSpokeSchemaNeeded(getCurrentConfig());
		} catch (RemoteException e) {
			log.log(Level.WARNING, "Could not get list of columns in spoke database; assuming true for isSpokeSchemaNeeded.", e);
			// A network failure is treated as needing the spoke schema.
			return true;
		}
	}

	public void cancelEdit() throws RemoteException {
	}

	public ConfigClientNodes getConfigClientNodes(boolean hub) {
		return hub ? source : getFirstDestination();
	}

	public void updateConfigFromConfigClientNodes() {
		getCurrentConfig().setHubDatabaseProperties(source.getDatabaseProperties());
		List<DatabaseProperties> spokeProperties = new ArrayList<>(1);
		for (ConfigClientNodes destination : destinations) {
			spokeProperties.add(destination.getDatabaseProperties());
		}
		getCurrentConfig().setSpokesDatabaseProperties(spokeProperties);
	}

	void refreshTables() {

		log.config("Clearing TableInfo caches");

		sourceTables.values().forEach(table -> table.setTableInfo(null));
		destinationTables.values().forEach(table -> table.setTableInfo(null));
	}

	/**
	 * Update a config while it's actually being used.
	 *
	 * @param hubTableNamesToUpdate
	 * 		the hub tables that should be updated (if they are found in the hub table list), or null to update all tables,
	 *      re-map destination fields and calculate foreign keys
	 *
	 * @return true if the re-configuration resulted in a config change, false otherwise.
	 */
	public boolean updateConfiguration(@Nullable final Set<String> hubTableNamesToUpdate) throws FeedbackException, RemoteException, NoSuchTableException {

		// buildTableMap copies this live key set into its own set before clearing the map, so
		// passing the view here does not lose the names.
		buildTableMap(tableMapByName.keySet());
		List<TableConfig> hubConfigsToUpdate;
		if (hubTableNamesToUpdate == null) {
			hubConfigsToUpdate = tableMapByName.values().stream().map(pair -> pair.a).collect(Collectors.toList());
		} else {
			hubConfigsToUpdate = tableMapByName.values().stream().map(pair -> pair.a).filter(hubConfig -> hubTableNamesToUpdate.contains(hubConfig.getTableName())).collect(Collectors.toList());
		}
		validateTableConfiguration(hubConfigsToUpdate);

		updateSpokeTablesFromHub();

		Map<TableConfig, String> sourceConfigToDestName = new HashMap<>(tableMapByName.size());
		tableMapByName.values().forEach(pair -> sourceConfigToDestName.put(pair.a, pair.b == null ? pair.a.getTableName() : pair.b.getTableName()));

		updateTableMapping(sourceConfigToDestName);

		if (hubTableNamesToUpdate == null) {
			updateFieldMappings(null, true);
			setAllFieldMappings(null);
		} else {

			int n = 0;
			// Removing through the key-set iterator removes the pair from tableMapByName.
			for (Iterator<String> tableNameIterator = tableMapByName.keySet().iterator(); tableNameIterator.hasNext(); ) {
				String eachTableName = tableNameIterator.next();
				if (hubTableNamesToUpdate.contains(eachTableName)) {
					try {
						updateFieldMappings(n, false);
						setAllFieldMappings(n);

					} catch (TableDetectionException e) {
						log.log(Level.WARNING, "Could not detect fields for table %s; will remove it from the config".formatted(eachTableName), e);
						tableNameIterator.remove();
						if (mappings != null && n < mappings.size()) {
							mappings.remove(n);
						}
						continue;
					}
				}
				n++;
			}
		}

		autoDetectForeignKeys(hubTableNamesToUpdate, false);

		// The snapshot is taken after every step above. The returned flag therefore only reports
		// differences made by the final field-mapping pass below.
		MirrorConfig oldConfig = getCurrentConfig().clone();

		if (hubTableNamesToUpdate == null) {
			// Update the field mappings
			setAllFieldMappings(null);
		} else {
			int n = 0;
			for (String eachTableName : tableMapByName.keySet()) {
				if (hubTableNamesToUpdate.contains(eachTableName)) {
					setAllFieldMappings(n);
				}
				n++;
			}
		}
		return !oldConfig.equals(getCurrentConfig());
	}

	/**
	 * @return true if every hub table has the same sync direction, conflict strategy, developer-managed keys, auto-merge and
	 * layout field limiting options.
	 */
	public boolean areTableOptionsConfiguredTheSame() {
		// Check each table
		boolean didReadFirstTable = false;
		boolean areConfigsIdentical = true;
		TableConfig config1 = null;
		// An empty map or a single table counts as identical. Every table is compared with the
		// first.
		for (Pair<TableConfig, TableConfig> pair : tableMapByName.values()) {
			TableConfig tableConfig = pair.a;

			if (!didReadFirstTable) {
				config1 = tableConfig;
				didReadFirstTable = true;
			} else if (areConfigsIdentical) {
				areConfigsIdentical =
						tableConfig.getSyncDirection() == config1.getSyncDirection() &&
								tableConfig.getConflictStrategy().equals(config1.getConflictStrategy()) &&
								tableConfig.isUUID() == config1.isUUID() &&
								tableConfig.isAutoMergeEnabled() == config1.isAutoMergeEnabled() &&
								tableConfig.isLimitedToFieldsOnLayout() == config1.isLimitedToFieldsOnLayout();
			}
		}
		return areConfigsIdentical;
	}

	/**
	 * @param internal
	 * 		If true, get the URL that can be used from within the hub or spoke network. If false, get the URL for use by external clients.
	 */
	public URL getSyncServerUrlFromSpoke(boolean internal) {
		try {
			return getCurrentConfig().getSyncUrl(configServer.getContextName(), internal);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * For every table configuration, set the special columns to those detected in the table info, skipping columns that are not on the layout
	 * when the table is limited to fields on the layout.
	 */
	public void resetSpecialColumns() {
		tableMapByName.forEach((name,pair) -> {
			try {
				TableConfig hubConfig = pair.a;
				TableConfig spokeConfig = pair.b;

				// The hub's layout-limiting flag applies to both sides. Only non-null detected
				// columns overwrite existing values.
				boolean limit = hubConfig.isLimitedToFieldsOnLayout();
				TableConfig[] configs = new TableConfig[] { hubConfig, spokeConfig };
				ConfigClientNodes[] nodes = new ConfigClientNodes[] { getSource(), getFirstDestination() };
				for (int n = 0; n < configs.length; n++) {
					TableConfig config = configs[n];

					TableInfo tableInfo = nodes[n].getTableInfo(config.getTableName(), true);

					ColumnInfo newValue;
					newValue  = filterByLayout(tableInfo.getPkColumn1().orElse(null), limit);
					if (newValue != null) {
						config.setPrimaryKey1(newValue);
					}
					newValue = filterByLayout(tableInfo.getPkColumn2().orElse(null), limit);
					if (newValue != null) {
						config.setPrimaryKey2(newValue);
					}
					newValue = filterByLayout(tableInfo.getModStampColumn().orElse(null), limit);
					if (newValue != null) {
						config.setModTimeColumn(newValue);
					}
					newValue = filterByLayout(tableInfo.getCreationStampColumn().orElse(null), limit);
					if (newValue != null) {
						config.setCreationTimestampColumn(newValue);
					}
					newValue = filterByLayout(tableInfo.getWriteback().orElse(null), limit);
					if (newValue != null) {
						config.setWriteback(newValue);
					}

				}

			} catch (Exception e) {
				// A failure stops the remaining updates for that table only. The hub side may
				// already have been changed.
				log.log(Level.WARNING, "Could not reset special columns", e);
			}
		});
	}

	private ColumnInfo filterByLayout(@Nullable ColumnInfo column, boolean limitToFieldsOnLayout) {
		// With limiting off, the column is returned as-is, even when null.
		if (column != null && column.isPresentOnLayout() || !limitToFieldsOnLayout) {
			return column;
		}
		return null;
	}

	public void cacheDatabase(DatabaseProperties databaseProperties) throws NoSuchDatabaseException, MirrorSyncException, RemoteException {
		getConfigServer().cacheDatabaseForProperties(databaseProperties);
	}

	/**
	 * Closes the config server connection
	 */
	@Override public void close() throws RemoteException {
		configServer.close();
	}

	/**
	 * @return true if the field mapping pane should be displayed, or false for only the field selection pane. This will be true for schema-mapped
	 * destinations without dynamic fields.
	 */
	public boolean shouldDisplayFieldMapping() {
		return getCurrentConfig().isSchemaMapped() && !isTableMapEmpty() && !getFirstDestination().getDatabaseProperties().getType().isDynamicFields();
	}



}
