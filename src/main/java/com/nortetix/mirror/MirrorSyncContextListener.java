/*
 * Sets up and tears down the sync web application as a servlet context listener. On startup it
 * attaches a main log file to the top reachable logger and a separate audit log file. It resolves
 * the base directory and copies context parameters, with defaults, into the shared AppSettings. It
 * loads the JDBC drivers and records which ones this load registered. It then locates or creates
 * the data directory, reads the admin credentials, starts the SyncServer and publishes a
 * LoginHandler. The static driver set, admin fields and loginHandler carry state from startup to
 * shutdown, where the server is stopped, those drivers are deregistered and the HTTP keep-alive
 * cache is cleared.
 */
package com.nortetix.mirror;

import com.mysql.cj.jdbc.AbandonedConnectionCleanupThread;
import com.nortetix.core.AppSettings;
import com.nortetix.fm.FMDirectoryUtils;
import com.nortetix.infrastructure.FileHandler;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.config.server.LoginHandler;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.ReflectionUtils;
import com.nortetix.shared.Retry;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.SyncDataIntegrityMonitor;
import com.nortetix.windows.WindowsRegistry;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.net.www.http.HttpClient;
import sun.net.www.http.KeepAliveCache;

import static com.nortetix.servlet.ServletUtil.configValueForKey;
import static com.nortetix.servlet.ServletUtil.dumpConfigValues;
import static com.nortetix.servlet.ServletUtil.getContextName;
import static com.nortetix.shared.StringUtils.isEmpty;

public class MirrorSyncContextListener implements ServletContextListener {

    private static final Logger log = Logger.getLogger(MirrorSyncContextListener.class.getName());
    /**
     * Context parameter key for the base directory. The same string is the AppSettings property
     * that locateDataDir requires, so renaming it in one place breaks the lookup in the other.
     */
    private static final String DIR_LOOKUP_KEY_360_WORKS = "360WorksDirectory";

    /**
     * Registry key whose InstallLocation value is read on Windows when neither the system property
     * nor the context parameter supplies the base directory.
     */
    private static final String MIRRORSYNC_REGISTRY_LOCATION = "HKLM\\SOFTWARE\\360Works\\MirrorSync";

    // we need to interact with the JDBC drivers to keep things graceful on shutdown
    private static final Set<Driver> jdbcDrivers = new HashSet<>();

    /**
     * Shared static credentials. Each createLoginHandler call resets them to null and fills them
     * again, so their values reflect only the most recent call.
     */
    public static String adminUsername;
    public static String adminPasswordHash;
    /**
     * Set once per startup: a working handler on success, or one built from the startup exception,
     * so the failure is kept for later instead of escaping contextInitialized.
     */
    public static LoginHandler loginHandler;

    /**
     * Audit logger. contextInitialized stops it from using parent handlers, so its records reach
     * only the audit file and never the main log.
     */
    public static final Logger auditLogger = Logger.getLogger("com.nortetix.sync.auditlog");


    /**
     * The order of steps matters here. Logging is set up first so later steps are recorded.
     * AppSettings is initialised and the base directory stored before locateDataDir runs, because
     * that method fails when the property is unset. The JDBC drivers are loaded before the sync
     * server starts.
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        String contextName = getContextName(context, "MirrorSync");

        // Walk up to the root logger so the file handler receives records from every logger, not
        // just this class's. Records go no higher than a logger that does not use its parent's
        // handlers: Tomcat's JULI gives each web app such a root of its own.
        Logger rootLogger = log;
        while (rootLogger.getParent() != null && rootLogger.getUseParentHandlers())
            rootLogger = rootLogger.getParent();

        // Falls back to the servlet container's logs directory under catalina.base when no logDir
        // parameter is given.
        String logDir = configValueForKey(context, "logDir", System.getProperty("catalina.base") + "/logs", true);
        log.info("MirrorSync Logging Directory: " + logDir);
        FileHandler fileHandler = new FileHandler(logDir, String.format("%s.", contextName), ".log");
        FileHandler auditLogHandler = new FileHandler(logDir, String.format("%s%s.", contextName, "AuditLog"), ".log");

        // The audit handler passes CONFIG and higher levels (CONFIG, INFO, WARNING, SEVERE) and
        // drops FINE and below. The main handler accepts every level.
        auditLogHandler.setLevel(Level.CONFIG);
        fileHandler.setLevel(Level.ALL);
        try {
            fileHandler.setEncoding("UTF-8");
            auditLogHandler.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Any encoding failure becomes an unchecked exception, which aborts the rest of
            // startup.
            throw new RuntimeException(e);
        }
        rootLogger.addHandler(fileHandler);

        // The audit log writes only to its own handler
        auditLogger.setUseParentHandlers(false);
        // Handlers already on the audit logger are removed first, so a logger that already carries
        // a handler does not write each audit record twice.
        Arrays.stream(auditLogger.getHandlers()).forEach(auditLogger::removeHandler);
        auditLogger.addHandler(auditLogHandler);

        SyncDataIntegrityMonitor.installHsqlEventListener();

        log.info("MirrorSync context '" + context.getServletContextName() + "' starting up...");

        // The Windows-ROOT trust store type makes JSSE trust certificates from the Windows
        // certificate store for outgoing TLS connections. It is set JVM-wide as a system property.
        if ( Platform.current == Platform.windows ) {
            final String propName = "javax.net.ssl.trustStoreType";
            System.setProperty(propName, "Windows-ROOT");
            log.info(propName + " is now set to " + System.getProperty(propName));
        }

        log.info("Starting ConfigServerServlet");

        auditLogger.info("=== Starting MirrorSync audit log ===");

        // AppSettings receives a lookup function bound to this context's configuration. The
        // explicit setProperty calls below then store the resolved values.
        AppSettings.init((key) -> configValueForKey(context, key, null, true));
        final AppSettings settings = AppSettings.getSharedInstance();
        settings.setProperty("contextName", contextName);

        log.info("contextName: " + contextName);


        log.info("Context configuration parameters: " + dumpConfigValues(context, "password"));


        // Resolution order for the base directory: the system property wins; otherwise a
        // platform-specific lookup runs. On Windows that is the context parameter, then the
        // registry, then a fixed default.
        String dir360 = System.getProperty("360directory");
        log.info("360directory system property is " + dir360);

        if (dir360 == null) {
            switch (Platform.current) {
                case mac:
                    dir360 = configValueForKey(context, DIR_LOOKUP_KEY_360_WORKS, "/Library/360Works", true);
                    break;

                case windows:
                    dir360 = configValueForKey(context, DIR_LOOKUP_KEY_360_WORKS);
                    if (isEmpty(dir360)) {
                        try {
                            // The default path is used only when the registry read throws. A read
                            // that succeeds but yields an empty value leaves dir360 empty, and the
                            // check below then aborts startup.
                            dir360 = WindowsRegistry.readRegistry(MIRRORSYNC_REGISTRY_LOCATION, "InstallLocation");
                        } catch (Exception e) {
                            log.log(Level.INFO, "Couldn't read Windows registry for install location, using default: C:\\Program Files\\360Works");
                            dir360 = "C:\\Program Files\\360Works";
                        }
                    }
                    break;

                case linux:
                    dir360 = configValueForKey(context, DIR_LOOKUP_KEY_360_WORKS, "/var/lib/360works", true);
                    break;

                default:
                    log.info("Unrecognized platform: " + System.getProperty("os.name") + "; will try to read install location from context.xml file");
                    dir360 = configValueForKey(context, DIR_LOOKUP_KEY_360_WORKS);
                    break;
            }
        }

        // An empty result on any platform throws and stops contextInitialized before any settings,
        // drivers or data directory are touched.
        if (isEmpty(dir360)) {
            throw new IllegalStateException("MirrorSync is not configured to run on this platform: " + Platform.current +
                    "; create a directory wherever you would like to store your sync data (ie. /var/lib/360works) and then set that location for the " +
                    DIR_LOOKUP_KEY_360_WORKS + " parameter in the context.xml" );
        }

        settings.setProperty(DIR_LOOKUP_KEY_360_WORKS, dir360);

        settings.setProperty("tempFilesDir", configValueForKey(context, "tempFilesDir", null, true));

        settings.setProperty("spokeCopyRetentionHours", configValueForKey(context, "spokeCopyRetentionHours",  "24", true));

        settings.setProperty("internalDatabaseCache", configValueForKey(context, "internalDatabaseCache",  "15000", true));
        settings.setProperty("maxSyncDatabaseSize", configValueForKey(context, "maxSyncDatabaseSize",  "256", true));

        // These three timeouts are clamped to a floor. For example, a configured 30 gives max(60,
        // 30) = 60, and 90 stays 90. A value that is not an integer makes Integer.parseInt throw
        // and aborts startup.
        settings.setProperty("fmsGetSyncObjectsMinTimeout", String.valueOf(Math.max(60, Integer.parseInt(configValueForKey(context, "fmsGetSyncObjectsMinTimeout", "60", true)))));
        settings.setProperty("fmsLoadContainerMinTimeout", String.valueOf(Math.max(300, Integer.parseInt(configValueForKey(context, "fmsLoadContainerMinTimeout", "300", true)))));
        settings.setProperty("getTableDetailsTimeout", String.valueOf(Math.max(240, Integer.parseInt(configValueForKey(context, "getTableDetailsTimeout", "240", true)))));

        // Batch sizes are stored as the raw strings from the configuration. Nothing here parses or
        // range-checks them.
        settings.setProperty("fmsBatchInsertSize", configValueForKey(context, "fmsBatchInsertSize",  "1000", true));
        settings.setProperty("fmsBatchUpdateSize", configValueForKey(context, "fmsBatchUpdateSize",  "1000", true));
        settings.setProperty("fmpBatchWriteSize", configValueForKey(context, "fmpBatchWriteSize",  "1000", true));
        settings.setProperty("fmpGoBatchWriteSize", configValueForKey(context, "fmpGoBatchWriteSize",  "250", true));
        settings.setProperty("fmpBatchWriteContainerSize", configValueForKey(context, "fmpBatchWriteContainerSize",  "25", true));
        settings.setProperty("fmpBatchDeleteSize", configValueForKey(context, "fmpBatchDeleteSize",  "1000", true));
        settings.setProperty("fmpBatchGetSyncObjectsSize", configValueForKey(context, "fmpBatchGetSyncObjectsSize",  "100", true));
        settings.setProperty("fmpBatchGetSyncObjectsWithContainerSize", configValueForKey(context, "fmpBatchGetSyncObjectsWithContainerSize",  "10", true));
        settings.setProperty("fmsBatchGetSyncObjectsWithContainerSize", configValueForKey(context, "fmsBatchGetSyncObjectsWithContainerSize",  "1000", true));
        settings.setProperty("includeContainerDataOnDownload", configValueForKey(context, "includeContainerDataOnDownload",  "true", true));

        // These optional keys are stored only when non-empty, so an absent parameter leaves the
        // property unset rather than empty.
        String mysqlTimezone = configValueForKey(context, "mysqlTimezone");
        if (!isEmpty(mysqlTimezone)) {
            settings.setProperty("mysqlTimezone", mysqlTimezone);
        }

        String fmUsersTimeZone = configValueForKey(context, "fmUsersTimeZone");
        if (!isEmpty(fmUsersTimeZone)) {
            settings.setProperty("fmUsersTimeZone", fmUsersTimeZone);
        }

        // Boolean parameters are normalised through Boolean.parseBoolean. Only a case-insensitive
        // "true" stays true: "yes" or "1" is stored as "false".
        boolean binaryTransferOnPrivatePort = Boolean.parseBoolean(configValueForKey(context, "binaryTransferOnPrivatePort", "false", true));
        settings.setProperty("binaryTransferOnPrivatePort", String.valueOf(binaryTransferOnPrivatePort));
        boolean disableIpAddressCheck = Boolean.parseBoolean(configValueForKey(context, "disableIpAddressCheck", "false", true));
        settings.setProperty("disableIpAddressCheck", String.valueOf(disableIpAddressCheck));
        boolean insertOrderTracked = Boolean.parseBoolean(configValueForKey(context, "insertOrderTracked", "true", true));
        settings.setProperty("insertOrderTracked", String.valueOf(insertOrderTracked));

        settings.setProperty("layoutSelectionManualPrefix", configValueForKey(context, "layoutSelectionManualPrefix", null, true));

        boolean verifyDeviceId = Boolean.parseBoolean(configValueForKey(context, "verifyDeviceId", "true", true));
        settings.setProperty("verifyDeviceId", String.valueOf(verifyDeviceId));

        // Unlike the flags above, these values are stored as given, without being normalised to
        // true or false.
        settings.setProperty("enableAuditLogging", configValueForKey(context, "enableAuditLogging", "true", true));


        settings.setProperty("autoResetFullAuditLog", configValueForKey(context, "autoResetFullAuditLog", "true", true));

        settings.setProperty("debugMode", configValueForKey(context, "debugMode", "false", true));
        settings.setProperty("enableDatabaseMetrics", configValueForKey(context, "enableDatabaseMetrics", "false", true));
        settings.setProperty("reportingDatabaseName", configValueForKey(context, "reportingDatabaseName", "", true));
        settings.setProperty("logRetentionDays", configValueForKey(context, "logRetentionDays", "14", true));
        settings.setProperty("deletionScanning", configValueForKey(context, "deletionScanning", "auto", true));
        settings.setProperty("initialSyncScanTableNames", configValueForKey(context, "initialSyncScanTableNames", "", false));
        settings.setProperty("failIfDuplicatesDetected", configValueForKey(context, "failIfDuplicatesDetected", "false", true));
        settings.setProperty("forceRecoveryMode", configValueForKey(context, "forceRecoveryMode", "false", true));

        settings.setProperty("threadedMetadata", configValueForKey(context, "threadedMetadata", "false", true));

        settings.setProperty("cleanupInvalidFileMakerData", configValueForKey(context, "cleanupInvalidFileMakerData", "false", true));

        settings.setProperty("neverDeleteBinaryData", configValueForKey(context, "neverDeleteBinaryData", "false", true));
        settings.setProperty("retryValidationFailure", configValueForKey(context, "retryValidationFailure", "false", true));

        settings.setProperty("authenticateProblemReports", configValueForKey(context, "authenticateProblemReports", "false", true));

        settings.setProperty("skipContentMatchingLayouts", configValueForKey(context, "skipContentMatchingLayouts", "", true));

        settings.setProperty("rebuildScanningCutoff", configValueForKey(context, "rebuildScanningCutoff", "", true));

        settings.setProperty("disableSyncDataRebuild", configValueForKey(context, "disableSyncDataRebuild", "false", true));

        settings.setProperty("disableAutoConfiguration", configValueForKey(context, "disableAutoConfiguration", "false", true));

        settings.setProperty("enableSavingPasswords", configValueForKey(context, "enableSavingPasswords", "true", true));

        settings.setProperty("filterExtraRecordsById", configValueForKey(context, "filterExtraRecordsById", "false", true));

        settings.setProperty("ignoreOldClientRecords", configValueForKey(context, "ignoreOldClientRecords", "false", true));

        boolean keepContainerDataAfterDownload = Boolean.parseBoolean(
                configValueForKey(context, "keepContainerDataAfterDownload", "false", true));
        settings.setProperty("keepContainerDataAfterDownload", String.valueOf(keepContainerDataAfterDownload));

        settings.setProperty("fmsAdminUsername", configValueForKey(context, "fmsAdminUsername"));
        settings.setProperty("fmsAdminPassword", configValueForKey(context, "fmsAdminPassword"));
        // The username is logged only when set. The password property is never written to the log
        // here.
        if (settings.getProperty("fmsAdminUsername") != null) {
            log.info("fmsAdminUsername is " + settings.getProperty("fmsAdminUsername"));
        }

        String smtpServer = configValueForKey(context, "mail.smtp.host");
        // The SMTP keys are copied only when a host is configured. Without a host they stay unset,
        // while mail.from and supportEmailAddress are always set.
        if (!isEmpty(smtpServer)) {
            log.info("SMTP Server is set to '" + smtpServer + "'; will use that instead of Amazon SES");
            settings.setProperty("mail.smtp.host", smtpServer);
            settings.setProperty("mail.smtp.user", configValueForKey(context, "mail.smtp.user"));
            settings.setProperty("mail.smtp.password", configValueForKey(context, "mail.smtp.password"));
            settings.setProperty("mail.smtp.port", configValueForKey(context, "mail.smtp.port",  "587"));
            settings.setProperty("mail.smtp.auth", configValueForKey(context, "mail.smtp.auth",  "true"));
            settings.setProperty("mail.smtp.starttls.enable", configValueForKey(context, "mail.smtp.starttls.enable",  "true"));
            settings.setProperty("transport", configValueForKey(context, "transport"));
        }
        settings.setProperty("mail.from",
                configValueForKey(context, "mail.from",
                        "noreply@sender.example"));
        settings.setProperty("supportEmailAddress", configValueForKey(context, "supportEmailAddress"));

        int rmiServerPort = 3608;
        try {
            // A value that cannot be parsed keeps the default of 3608 and only logs a warning.
            rmiServerPort = Integer.parseInt(configValueForKey(context, "rmiServerPort", "3608", true));
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not read rmiServerPort from context.xml; using default value of " + rmiServerPort, e);
        }

        // Preload any JDBC drivers that are set up, and map the ones which were loaded as a result
        // of calling Class.forName, so we can close them properly.

        List<Driver> existingDrivers = new LinkedList<>();
        // Takes a snapshot of the drivers already registered, so that the drivers added by the
        // loads below can be told apart afterwards.
        for (Enumeration< Driver > en = DriverManager.getDrivers(); en.hasMoreElements(); )
            existingDrivers.add(en.nextElement());

        String[] driverNames = { "com.nortetix.fmpjdbc.Driver", "com.mysql.jdbc.Driver", "org.hsqldb.jdbc.JDBCDriver" };
        for (String driverName : driverNames) {
            try {
                // Class.forName runs each driver's static initialiser, which by JDBC convention
                // registers it with DriverManager. A failure on one driver is logged and the loop
                // moves on to the next.
                Class.forName(driverName);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Could not load JDBC driver " + driverName, t);
            }
        }

        List<Driver> newDrivers = new LinkedList<>();
        Enumeration<Driver> newEnum = DriverManager.getDrivers();
        while (newEnum.hasMoreElements())
            newDrivers.add(newEnum.nextElement());

        // Keeps only the drivers that appeared during the loads. For example, if A was registered
        // before and A and B after, only B is recorded. Drivers registered earlier are therefore
        // never deregistered by contextDestroyed.
        newDrivers.removeAll(existingDrivers);
        jdbcDrivers.addAll(newDrivers);

        // Installs a JVM-wide handler for uncaught exceptions, affecting every thread without its
        // own handler, not only this web app's threads.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionUtils.defaultExceptionHandler);

        log.info("User-configured tmp directory is " + AppSettings.getSharedInstance().getTempDir());

        // A failure while locating the data directory or starting the server does not propagate.
        // It is logged, and loginHandler is built from the exception instead.
        try {
            File dataDir = locateDataDir(contextName);

            loginHandler = createLoginHandler(context, contextName, settings, dataDir, true);
            log.info("AppSettings\n" + settings.dumpSettings());
        } catch (Exception e) {
            String msg = "Could not start ConfigServer: " + e;
            log.log(Level.SEVERE, msg, e);
            loginHandler = new LoginHandler(e);
        }


        log.info("MirrorSync context '" + context.getServletContextName() + "' finished startup");
    }


    /**
     * Builds admin credentials from the data directory's properties file, overridden by context
     * parameters, then configures and starts the SyncServer. With createSyncServer false, the
     * SyncServer instance must already exist, because getInstance is called regardless. The
     * handler is also stored as the loginHandler context attribute.
     */
    public static LoginHandler createLoginHandler(ServletContext context, String contextName, AppSettings settings,
                                                  File dataDir, boolean createSyncServer) throws IOException, ServletException {
        adminUsername = null;
        adminPasswordHash = null;
        String adminPassword = null;
        String reportStats;

        File propsFile = new File(dataDir, ".mirrorsync_properties");
        // reportStats starts as "true". The properties file may replace it, and a non-empty
        // context parameter replaces both.
        reportStats = "true";
        if (propsFile.exists()) {
            try (InputStream propStream = new FileInputStream(propsFile)) {
                Properties props = new Properties();
                props.load(propStream);
                adminUsername = props.getProperty("adminusername");
                adminPasswordHash = props.getProperty("adminpassword");
                reportStats = props.getProperty("reportStats", "true");
            }
        } else
            log.warning("No .mirrorsync_properties file exists at " + propsFile.getAbsolutePath());

        // Non-empty context parameters take precedence over the properties file: adminUsername and
        // adminPasswordHash replace the file's values, while adminPassword supplies a plain
        // password.
        if (!isEmpty(configValueForKey(context, "adminUsername"))) {
            adminUsername = configValueForKey(context, "adminUsername");
        }

        if (!isEmpty(configValueForKey(context, "adminPassword"))) {
            adminPassword = configValueForKey(context, "adminPassword");
        }

        if (!isEmpty(configValueForKey(context, "adminPasswordHash"))) {
            adminPasswordHash = configValueForKey(context, "adminPasswordHash");
        }

        // Startup needs a username and at least one of a plain password or a hash. Otherwise the
        // exception message differs only by whether the platform is Linux.
        if (adminUsername == null || (adminPassword == null && adminPasswordHash == null)) {
            log.log(Level.WARNING, "Missing admin login info for context '" + contextName + "' in dataDir '" + dataDir + "'");
            if (Platform.isLin())
                throw new ServletException("There is no admin username or password set. Check the MirrorSync linux manual installation instructions for setting this.");
            else
                throw new ServletException("Could not read login properties file. You must re-install MirrorSync on the server to fix this, or else follow the instructions in the advanced documentation for setting them in the MirrorSync.xml file.");
        }

        // A username that is present but empty passes the null check above. It then clears all
        // three credentials, so the handler is built with null username and hash.
        if (StringUtils.isEmpty(adminUsername)) {
            adminUsername = null;
            adminPassword = null;
            adminPasswordHash = null;
        }

        // An empty stored hash is treated as missing, so a plain password can still supply one
        // below.
        if ("".equals(adminPasswordHash)) {
            adminPasswordHash = null;
        }

        // A hash computed from the plain password is used only when no hash is present. For
        // example, a file hash "h1" with context adminPassword "pw" keeps "h1"; with no hash at
        // all, "pw" is hashed.
        if (adminPasswordHash == null && adminPassword != null) {
            adminPasswordHash = StringUtils.generateMD5HashString(adminPassword);
        }

        String reportStatsFromContextConfig = configValueForKey(context, "reportStats");
        if (!isEmpty(reportStatsFromContextConfig)) {
            reportStats = reportStatsFromContextConfig;
        }

        AppSettings.getSharedInstance().setProperty("reportStats", reportStats);

        if (createSyncServer) {
            SyncServer.createInstance(contextName, dataDir);
        }

        // These properties are set after createInstance but before start, so the started server
        // sees them.
        settings.setProperty("fmServerOverlapSeconds", configValueForKey(context, "fmServerOverlapSeconds",  "600", true));
        settings.setProperty("sqlFetchOverlapTime", configValueForKey(context, "sqlFetchOverlapTime",  "60", true));

        settings.setProperty("externalHsqlServer", configValueForKey(context, "externalHsqlServer",  "false", true));

        settings.setProperty("extraDatabaseTypes", configValueForKey(context, "extraDatabaseTypes", "", false));

        settings.setProperty("customUpdaterAppUrl", configValueForKey(context, "customUpdaterAppUrl",  "", true));

        SyncServer syncServer = SyncServer.getInstance();
        syncServer.start();

        LoginHandler loginHandler = new LoginHandler(syncServer, adminUsername, adminPasswordHash);
        context.setAttribute("loginHandler", loginHandler);
        return loginHandler;
    }

    /**
     * Returns the directory SyncData4_ plus the context name under the configured base directory,
     * creating it if needed. For example, base /data and context MirrorSync give
     * /data/SyncData4_MirrorSync. When that directory lacks mirrorsync.data on Mac or Windows, the
     * first legacy copy found is copied into it.
     */
    public static File locateDataDir(String contextName) throws IOException {
        final AppSettings settings = AppSettings.getSharedInstance();
        // Requires contextInitialized, or another caller, to have stored the base directory in
        // AppSettings first; otherwise this throws NullPointerException with this message.
        final String dir360 = Objects.requireNonNull(settings.getProperty(DIR_LOOKUP_KEY_360_WORKS), "The " + DIR_LOOKUP_KEY_360_WORKS + " context.xml setting is unset");
        final String dataDirName = "SyncData4_" + contextName;
        final File dataDir;
        try {
            // The task runs through Retry.doTask with IOException as its exception type. The catch
            // blocks below treat a missing link target differently from other IOExceptions.
            dataDir = new Retry().doTask(3, 4000, IOException.class, (whichAttempt, maxAttempts) -> {
                final File result = new File(dir360, dataDirName);
                checkLinkTargetExists(result.toPath());
                // Create the data dir if it doesn't exist and make sure it's writeable
                try {
                    // Failures from preparing the directory are caught and only logged, so the
                    // IOExceptions that leave the task come from checkLinkTargetExists.
                    IOUtils.ensureDirectoryIsReady(result);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Exception while getting dir360 ready. This may be temporary if the installer " +
                            "is running at the same time; the installer may need to set permissions. dir360: " +
                            result.getAbsolutePath(), e);
                }
                return result;
            });
        } catch (MissingLinkTargetException e) {
            throw e;
        } catch (IOException e) {
            throw new IOException(e.getMessage() + ". Fix the permissions, then stop and start Tomcat.", e);
        }

        // The presence of mirrorsync.data marks an existing data folder. Without it, the legacy
        // search runs even if the directory was just created empty.
        if (new File(dataDir, "mirrorsync.data").exists()) {
            log.info("Found existing writeable SyncData folder at " + dataDir);
        } else {
            // Check the various places for an older version of MirrorSync data.
            switch (Platform.current) {
                case mac:
                case windows:
                    try {
                        File fmsHome = FMDirectoryUtils.getFmsHome();
                        log.info("FMS Home path is " + fmsHome);

                        // Candidates are checked in this order, and only the first one containing
                        // mirrorsync.data is copied, because of the break.
                        File[] legacyLocations = new File[] {fmsHome, new File(System.getProperty("user.home")),
                                new File("C:\\"), new File("/")};

                        for (File legacyLocation : legacyLocations) {
                            File legacyDataDir = new File(legacyLocation, dataDirName);
                            log.info("Checking for legacy MirrorSync data at " + legacyDataDir);
                            if (new File(legacyDataDir, "mirrorsync.data").exists()) {
                                log.info("Found legacy data dir at " + legacyDataDir + "; copying to " + dataDir);
                                IOUtils.copyDirectory(legacyDataDir, dataDir);
                                log.info("Copy finished");
                                break;
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // FM Server isn't installed, so don't bother trying to migrate old sync data to a new dir.
                        log.log(Level.INFO, "FileMaker Server is not installed on this computer; will not try to copy over old MirrorSync data.");
                    }
                    break;

                default:
                    break;
            }
        }

        return dataDir;
    }

    /**
     * Subclass of IOException, so locateDataDir can rethrow it unchanged while other IOExceptions
     * are wrapped.
     */
    static class MissingLinkTargetException extends IOException {
        MissingLinkTargetException(String msg) {
            super(msg);
        }
    }

    /**
     * Fails only when the path is a symbolic link or junction whose target is missing. A path that
     * does not exist, or a plain file or directory, returns without error so the caller can create
     * it.
     */
    static void checkLinkTargetExists(Path dataDir) throws IOException {
        final BasicFileAttributes attributes;
        try {
            // The attributes describe the link itself, because links are not followed.
            // NoSuchFileException means nothing exists at the path yet, which is allowed.
            attributes = Files.readAttributes(dataDir, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            return;
        }
        // An entry that is neither a symbolic link nor a regular file or directory, but reports
        // isOther, is treated as a junction.
        final var isJunction = !attributes.isSymbolicLink() && attributes.isOther();
        if (!attributes.isSymbolicLink() && !isJunction)
            return;
        // Files.notExists follows the link. It returns false both when the target exists and when
        // its existence cannot be determined, and in either case no exception is thrown.
        if (!Files.notExists(dataDir))
            return;
        String target;
        try {
            // A relative link target is resolved against the link's parent. For example, a link
            // /data/SyncData4_X pointing to ../vol/sync resolves to /data/../vol/sync. When the
            // target cannot be read, the message omits it.
            target = dataDir.resolveSibling(Files.readSymbolicLink(dataDir)).toString();
        } catch (IOException | UnsupportedOperationException ignored) {
            target = null;
        }
        final var linkDescription = isJunction ? "a junction" : "a symbolic link";
        throw new MissingLinkTargetException("The MirrorSync sync data folder " + dataDir +
                " is " + linkDescription +
                (target == null ? " whose target does not exist" : " to " + target + ", which does not exist") +
                ". If the sync data is on another volume, make sure it is mounted, then restart MirrorSync.");
    }

    /**
     * Each cleanup stage runs even when an earlier one fails. Everything is wrapped in a catch of
     * Throwable, so shutdown never throws, and the completion message is always logged.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // On shutdown: stop the sync server, deregister the JDBC drivers loaded by this webapp,
        // and clear the HTTP keep-alive cache so the keep-alive thread does not keep the webapp in memory.

        log.info("MirrorSync context '" + sce.getServletContext().getServletContextName() + "' shutting down...");

        try {
            try {
                // Failures while stopping the server are ignored so the driver and thread cleanup
                // below still run.
                SyncServer.getInstance().shutdown();
            } catch (Exception ignore) {
            }

            // The HSQL driver from HsqlJoinStore is added alongside the drivers recorded at
            // startup. Using a set means it is deregistered only once even if it was also
            // recorded.
            final Set<Driver> driversToClose = new HashSet<>(jdbcDrivers.size() + 1);
            driversToClose.addAll(jdbcDrivers);
            driversToClose.add(HsqlJoinStore.hsqlDriver);

            for (Driver jdbcDriver : driversToClose) {
                try {
                    DriverManager.deregisterDriver(jdbcDriver);
                    log.info("Deregistered JDBC driver: " + jdbcDriver);

                    // For the MySQL driver, the connector's abandoned-connection cleanup thread is
                    // also stopped.
                    if (jdbcDriver instanceof com.mysql.cj.jdbc.Driver) {
                        AbandonedConnectionCleanupThread.checkedShutdown();
                    }
                } catch (SQLException e) {
                    log.log(Level.WARNING, "Could not unregister JDBC driver: " + jdbcDriver, e);
                }
            }


            // Lists drivers still registered after deregistration, such as those registered before
            // this web app loaded its own.
            for (Enumeration< Driver > en = DriverManager.getDrivers(); en.hasMoreElements(); ) {
                log.info("Driver is still registered: " + en.nextElement());
            }


            log.info("Shutting down HTTP keep-alive threads");
            // This is complicated by the fact that it relies on a non-public API
            try {
                ReflectionUtils.allowReflection("java.base", "sun.net.www.http", this.getClass().getModule());

                Field field = HttpClient.class.getDeclaredField("kac");
                field.setAccessible(true);
                // kac is a static field, so it is read with a null instance. Clearing the cache is
                // meant to let the keep-alive thread finish.
                KeepAliveCache kac = (KeepAliveCache)field.get(null);
                kac.clear();
                log.info("Cleared keep-alive cache");
            } catch (Throwable e) {
                log.log(Level.WARNING, "Could not clear keepalive cache", e);
            }

            Set<Thread> allThreads = Thread.getAllStackTraces().keySet();
            boolean keepAliveRunning = false;
            // Only the first thread whose name starts with Keep-Alive-Timer is awaited, for at
            // most 10000 ms. The break ends the search after it.
            for (Thread t : allThreads) {
                if (t.getName().startsWith("Keep-Alive-Timer")) {
                    keepAliveRunning = true;
                    try {
                        t.join(10000);
                        if (t.isAlive()) {
                            log.warning("Keep-alive thread is still running after 10 seconds; exiting anyway. The webapp will leak memory.");
                        } else
                            log.info("Keep-alive thread was successfully shut down.");
                    } catch (InterruptedException e) {
                        log.log(Level.WARNING, "Interrupted while waiting for keep-alive thread to finish");
                    }
                    break;
                }
            }
            if (!keepAliveRunning)
                log.info("Keep-alive thread was not running at the point of shutdown.");

        } catch (Throwable t) {
            // Catches Throwable so no failure in the cleanup escapes the listener. The finally
            // block still logs that shutdown is complete.
            log.log(Level.SEVERE, "Exception while shutting down context", t);
        } finally {
            log.info("MirrorSync context '" + sce.getServletContext().getServletContextName() + "' shutdown complete");
        }
    }

}
