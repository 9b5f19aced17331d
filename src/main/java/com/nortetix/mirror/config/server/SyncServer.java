package com.nortetix.mirror.config.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nortetix.core.AppSettings;
import com.nortetix.data.Credentials;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.mirror.model.Device;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.ServerStatus;
import com.nortetix.sync.MissingConfigurationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The sync server of one web app context. It keeps the configurations, their schedules, the devices that sync and
 * the server's status as JSON files in the data dir ({@code SyncData4_<context>}), and runs the syncs.
 * <p>
 * The files are written with {@link MirrorConfig#jsonConfigMapper}: {@value #CONFIGURATIONS_FILE} (the list of
 * configurations), {@value #SCHEDULES_FILE} (configuration name to minutes), {@value #DEVICES_FILE} (the devices
 * by the identifier they report) and {@value #STATUS_FILE} (the {@link ServerStatus}). Each configuration's audit
 * log lives in a folder of its own in the data dir, see {@link #auditLogDirFor(MirrorConfig)}.
 */
public class SyncServer {
    private static final Logger log = Logger.getLogger(SyncServer.class.getName());

    static final String CONFIGURATIONS_FILE = "configurations.json";
    static final String SCHEDULES_FILE = "schedules.json";
    static final String DEVICES_FILE = "devices.json";
    static final String STATUS_FILE = "status.json";

    private static volatile SyncServer instance;

    /**
     * Syncs started by FileMaker clients, by the syncStartId the client sent, so that a second request of the same
     * sync joins the running one. Callers synchronize on the map.
     */
    public static final Map<String, CompletableFuture<SyncResult>> syncStartIdToTask = new HashMap<>();

    private final String contextName;
    private final File dataDir;

    /** The configurations by id, in the order they were added. Guarded by this. */
    private final Map<UUID, MirrorConfig> configurations = new LinkedHashMap<>();
    /** Sync interval in minutes by configuration name. Guarded by this. */
    private final Map<String, Integer> schedules = new LinkedHashMap<>();
    /** The devices by the unique identifier they report. Guarded by this. */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final ServerStatus status;
    /** The syncs running now, by configuration id. */
    private final Map<UUID, CompletableFuture<SyncResult>> runningSyncs = new ConcurrentHashMap<>();

    private SyncServer(String contextName, File dataDir) throws IOException {
        this.contextName = contextName;
        this.dataDir = dataDir;
        List<MirrorConfig> storedConfigs = read(CONFIGURATIONS_FILE, new TypeReference<List<MirrorConfig>>() {});
        if (storedConfigs != null) {
            storedConfigs.forEach(config -> configurations.put(config.getId(), config));
        }
        Map<String, Integer> storedSchedules = read(SCHEDULES_FILE, new TypeReference<Map<String, Integer>>() {});
        if (storedSchedules != null) {
            schedules.putAll(storedSchedules);
        }
        Map<String, Device> storedDevices = read(DEVICES_FILE, new TypeReference<Map<String, Device>>() {});
        if (storedDevices != null) {
            devices.putAll(storedDevices);
        }
        ServerStatus storedStatus = read(STATUS_FILE, new TypeReference<ServerStatus>() {});
        status = storedStatus == null ? new ServerStatus() : storedStatus;
        log.info("Read " + configurations.size() + " configurations, " + schedules.size() + " schedules and " + devices.size() + " devices from " + dataDir);
    }

    /**
     * Creates the context's sync server from what is stored in its data dir; it replaces any earlier instance.
     *
     * @throws IOException if a stored file cannot be read
     */
    public static SyncServer createInstance(String contextName, File dataDir) throws IOException {
        instance = new SyncServer(contextName, dataDir);
        return instance;
    }

    /**
     * @throws IllegalStateException if there is no sync server, because the context did not start one or shut it down
     */
    @NotNull
    public static SyncServer getInstance() {
        SyncServer result = instance;
        if (result == null) {
            throw new IllegalStateException("The sync server is not running");
        }
        return result;
    }

    /**
     * Puts the server into service. Scheduled syncs start from here when the schedules run.
     */
    public void start() {
        log.info("Sync server for context '" + contextName + "' started with data dir " + dataDir);
    }

    /**
     * Cancels the running syncs, closes the audit logs and writes the status. The server can't be used afterwards.
     */
    public void shutdown() {
        log.info("Shutting down sync server for context '" + contextName + "'");
        runningSyncs.values().forEach(task -> task.cancel(true));
        synchronized (syncStartIdToTask) {
            syncStartIdToTask.values().forEach(task -> task.cancel(true));
            syncStartIdToTask.clear();
        }
        AuditLogService.stopAll();
        try {
            save(STATUS_FILE, status);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not save the server status: " + e.getMessage(), e);
        }
        if (instance == this) {
            instance = null;
        }
    }

    public String getContextName() {
        return contextName;
    }

    public ServerStatus getStatus() {
        return status;
    }

    /**
     * @return the configurations, in the order they were added
     */
    public synchronized List<MirrorConfig> getConfigurations() {
        return new ArrayList<>(configurations.values());
    }

    /**
     * @param logMissing whether a missing configuration is worth a warning in the log; false where the name may
     *                   be something else, as a trigger URL's token may be
     * @throws MissingConfigurationException if there is no configuration with this name
     */
    @NotNull
    public synchronized MirrorConfig getConfigNamed(String name, boolean logMissing) throws MissingConfigurationException {
        for (MirrorConfig config : configurations.values()) {
            if (Objects.equals(config.getName(), name)) {
                return config;
            }
        }
        throw missing("There is no configuration named '" + name + "'", logMissing);
    }

    /**
     * @param id         the configuration's id as text
     * @param logMissing whether a missing configuration is worth a warning in the log
     * @throws MissingConfigurationException if there is no configuration with this id
     */
    @NotNull
    public synchronized MirrorConfig getConfigById(String id, boolean logMissing) throws MissingConfigurationException {
        MirrorConfig result;
        try {
            result = configurations.get(UUID.fromString(id));
        } catch (IllegalArgumentException | NullPointerException e) {
            result = null;
        }
        if (result == null) {
            throw missing("There is no configuration with id '" + id + "'", logMissing);
        }
        return result;
    }

    private static MissingConfigurationException missing(String message, boolean logMissing) {
        if (logMissing) {
            log.warning(message);
        }
        return new MissingConfigurationException(message);
    }

    /**
     * @return sync interval in minutes by configuration name
     */
    public synchronized Map<String, Integer> getSchedules() {
        return new LinkedHashMap<>(schedules);
    }

    /**
     * Looks up the device by the identifier it reports, or registers it under the next free id. A device that
     * comes back with another name, type or address keeps its id; its record is updated.
     *
     * @param deviceType "FileMaker Go" or "FileMaker Pro"
     * @throws LicenseExceededException if the licence allows no more devices
     * @throws IOException if the devices cannot be saved
     */
    public synchronized Integer getOrCreateDeviceId(String clientName, String deviceType, String ipAddress, @NotNull String uniqueIdentifier) throws LicenseExceededException, IOException {
        Device existing = devices.get(uniqueIdentifier);
        int id = existing != null ? existing.getId() : devices.values().stream().mapToInt(Device::getId).max().orElse(0) + 1;
        Device device = new Device(id, clientName, deviceType, ipAddress, uniqueIdentifier);
        if (!device.equals(existing)) {
            devices.put(uniqueIdentifier, device);
            save(DEVICES_FILE, devices);
            log.info(existing == null ? "Registered new device " + device : "Updated device " + device);
        }
        return id;
    }

    /**
     * The FileMaker Server admin username, from the {@code fmsAdminUsername} setting.
     */
    @Nullable
    public String getFmsUsername(FMServerPropertiesV6 properties) {
        return AppSettings.getSharedInstance().getProperty("fmsAdminUsername");
    }

    /**
     * The FileMaker Server admin password, from the {@code fmsAdminPassword} setting.
     */
    @Nullable
    public String getFmsAdminPassword(FMServerPropertiesV6 properties) {
        return AppSettings.getSharedInstance().getProperty("fmsAdminPassword");
    }

    /**
     * The hub credentials a FileMaker client saved under a password token.
     */
    public Credentials getCredentialsForToken(MirrorConfig config, String passwordToken) throws IOException {
        throw new UnsupportedOperationException("Saved client credentials come with the FileMaker client sync issue");
    }

    /**
     * The major version of MirrorSync the licence is for.
     */
    public int getLicenseMajorVersion() throws InvalidLicenseException {
        throw new UnsupportedOperationException("The licence comes with the licence issue");
    }

    /**
     * @param createIfNecessary whether to open the audit log if it isn't open
     * @return the configuration's audit log; null if it isn't open and createIfNecessary is false
     */
    @Nullable
    public AuditLogService getAuditLogServiceFor(MirrorConfig config, boolean createIfNecessary) {
        return AuditLogService.get(config, auditLogDirFor(config), createIfNecessary);
    }

    /**
     * The folder of the configuration's audit log: "MirrorConfig{id=...,name=...}" in the data dir.
     */
    File auditLogDirFor(MirrorConfig config) {
        return new File(dataDir, "MirrorConfig{id=" + config.getId() + ",name=" + config.getName() + "}");
    }

    /**
     * The result of uploading a new version of a database to FileMaker Server.
     */
    public static class DatabaseUploadResult {
    }

    /**
     * A logger for what the administrator of a configuration needs to know about one sync attempt. Its records
     * are held until {@link #flushAdminLog(Logger, MirrorConfig)} writes them to the server log together.
     */
    public static Logger createAdminLog(@Nullable MirrorConfig config) {
        Logger adminLog = Logger.getAnonymousLogger();
        adminLog.setUseParentHandlers(false);
        adminLog.addHandler(new AdminLogHandler());
        return adminLog;
    }

    /**
     * Writes the records held by an admin log to the server log, each marked with the configuration's name, and
     * empties it.
     */
    public static void flushAdminLog(Logger adminLog, @Nullable MirrorConfig config) {
        String prefix = "Configuration '" + (config == null ? "(unknown)" : config.getName()) + "': ";
        for (Handler handler : adminLog.getHandlers()) {
            if (handler instanceof AdminLogHandler adminLogHandler) {
                for (LogRecord record : adminLogHandler.takeRecords()) {
                    record.setMessage(prefix + record.getMessage());
                    log.log(record);
                }
            }
        }
    }

    /**
     * Holds the records of an admin log until it is flushed.
     */
    private static class AdminLogHandler extends Handler {
        private final List<LogRecord> records = new ArrayList<>();

        @Override
        public synchronized void publish(LogRecord record) {
            records.add(record);
        }

        synchronized List<LogRecord> takeRecords() {
            List<LogRecord> result = new ArrayList<>(records);
            records.clear();
            return result;
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    @Nullable
    private <T> T read(String fileName, TypeReference<T> type) throws IOException {
        File file = new File(dataDir, fileName);
        return file.exists() ? MirrorConfig.jsonConfigMapper.readValue(file, type) : null;
    }

    /**
     * Writes the value to a temporary file first, so that a crash leaves the previous file whole.
     */
    private void save(String fileName, Object value) throws IOException {
        File temp = new File(dataDir, fileName + ".tmp");
        MirrorConfig.jsonConfigMapper.writerWithDefaultPrettyPrinter().writeValue(temp, value);
        Files.move(temp.toPath(), new File(dataDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
