package com.nortetix.sync;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Watches for evidence that HSQL has lost sync data, and keeps a catalog of what it has seen so
 * it can be reported. It only records and logs what it sees.
 * </p>
 *
 * <p>
 * Two kinds of evidence are watched for.
 * </p>
 *
 * <p>
 * <b>An open that did not run to completion.</b> Every open of a sync database creates a marker
 * file and removes it when the open finishes. A marker that is still present at the next open means
 * the previous open was interrupted. Opens are counted by database path.
 * </p>
 *
 * <p>
 * <b>HSQL reporting a failure while processing its log.</b> Severe-level messages on the HSQL
 * loggers that contain the replay-failure text are recorded.
 * </p>
 *
 * <p>
 * New evidence is logged at severe level, repeated evidence at warning level.
 * {@link #describeFindings()} formats what has been seen.
 * </p>
 *
 */
public class SyncDataIntegrityMonitor {
    private final static Logger log = Logger.getLogger(SyncDataIntegrityMonitor.class.getName());

    /**
     * Suffix appended to a database's name to form its open-in-progress marker: "hub.db"
     * gets the marker "hub.db.openInProgress". The marker holds a short diagnostic text and
     * exists only between the start and the clean end of an open.
     */
    private static final String MARKER_SUFFIX = ".openInProgress";

    /**
     * The phrase HSQL uses in a message that reports a failure while processing its log.
     */
    private static final String REPLAY_FAILURE_TEXT = "processing log";

    /**
     * How many opens of each marker are currently in progress on this JVM, keyed by the marker's
     * absolute path.
     */
    private static final Map<String, Integer> openDepth = new ConcurrentHashMap<>();

    /**
     * What has been found so far, keyed so that the same evidence is counted rather than reported
     * again every time it is produced. Insertion order, which is the order they were first seen.
     */
    private static final Map<String, Finding> findings = new LinkedHashMap<>();

    /**
     * The JDK Logger names that carry HSQL's diagnostic events.
     */
    private static final String[] HSQL_EVENT_LOGGER_NAMES = {"hsqldb", "org.hsqldb"};

    /**
     * The loggers the listener handler is attached to, kept for {@link #installHsqlEventListener()}
     * to refuse a second attach.
     */
    private static final List<Logger> hsqlLoggers = new ArrayList<>();

    /** Text that precedes the log file path in a replay-failure message. */
    private static final String REPLAY_FAILURE_PATH_PREFIX = "open continued";

    /** Text that follows the log file path in a replay-failure message. */
    private static final String REPLAY_FAILURE_PATH_SUFFIX = " line:";

    /**
     * A category of evidence.
     */
    public enum Kind {

        /**
         * A previous open of this database never finished, so its log may hold records
         * that are already in the data file and would collide on replay.
         */
        interruptedOpen,

        /**
         * HSQL reported a failure while processing its log.
         */
        abortedLogReplay
    }

    /** A single piece of evidence and how much of it has been seen. Immutable, except for counts. */
    public static final class Finding {

        private final Kind kind;

        private final String database;

        private final String detail;

        private final long firstSeen;

        private long lastSeen;

        private int count;

        private Finding(@NotNull final Kind kind, @NotNull final String database, @NotNull final String detail, final long when) {
            this.kind = kind;
            this.database = database;
            this.detail = detail;
            this.firstSeen = when;
            this.lastSeen = when;
            this.count = 1;
        }

        @NotNull
        public Kind getKind() {
            return kind;
        }

        @NotNull
        public String getDatabase() {
            return database;
        }

        @NotNull
        public String getDetail() {
            return detail;
        }

        /** When this evidence was first seen on this JVM run. */
        @NotNull
        public Date getFirstSeen() {
            return new Date(firstSeen);
        }

        /** When this evidence was most recently seen on this JVM run. */
        @NotNull
        public Date getLastSeen() {
            return new Date(lastSeen);
        }

        /** How many times this same evidence has been seen on this JVM run. */
        public int getCount() {
            return count;
        }

        @Override
        public String toString() {
            return kind + " on '" + database + "' (" + count + (count == 1 ? " time, " : " times, ") + "first " + getFirstSeen() + ", most recent " + getLastSeen() + "): " + detail;
        }
    }


    /**
     * <p>
     * Installs a handler on the HSQL loggers that records every severe-level message containing the
     * replay-failure text as an {@link Kind#abortedLogReplay} finding.
     * </p>
     *
     * <p>
     * Calling this again after the handler is installed does nothing.
     * </p>
     */
    public static synchronized void installHsqlEventListener() {
        // A non-empty list marks the listener as installed. The method is synchronized, so two
        // callers cannot both attach handlers.
        if (!hsqlLoggers.isEmpty()) {
            log.config("HSQL event listener is already installed");
            return;
        }

        for (String loggerName : HSQL_EVENT_LOGGER_NAMES) {
            final Logger hsqlLogger = Logger.getLogger(loggerName);
            Handler hsqlLoggerHandler = new Handler() {
                @Override
                public void publish(final LogRecord logRecord) {
                    // getMessage is the raw message before any parameters are filled in.
                    // Parameterized messages are matched on their pattern text only.
                    if ((logRecord == null) || (logRecord.getLevel() == null) || (logRecord.getMessage() == null))
                        return;  // nothing to inspect

                    // Compared by intValue, so custom levels above SEVERE are also recorded.
                    if (logRecord.getLevel().intValue() >= Level.SEVERE.intValue()) { // only interested in SEVERE messages
                        final String message = logRecord.getMessage();
                        if (message.contains(REPLAY_FAILURE_TEXT)) {
                            final Kind kind = Kind.abortedLogReplay;
                            // record logs through this class's logger, which is not under either
                            // HSQL logger name. Its own severe reports therefore never come back
                            // through this handler.
                            record(kind, databaseNamedIn(message), message);
                        }
                    }
                }

                @Override
                public void flush() {
                    // Nothing to flush
                }

                @Override
                public void close() {
                    // Nothing to close
                }
            };
            hsqlLogger.addHandler(hsqlLoggerHandler);
            // Both logger names get their own handler, and that list is what blocks a second
            // install.
            hsqlLoggers.add(hsqlLogger);
        }
        log.info("Installed HSQL event listener on " + String.join(", ", HSQL_EVENT_LOGGER_NAMES) + " to watch for sync data that has lost records. See HD-167475.");
    }

    /**
     * Only the first open in progress on this JVM checks for a leftover marker. A leftover marker
     * is recorded and left in place, and the matching openFinished deletes it.
     */
    static void openStarted(@NotNull final File dataDirectory, @NotNull final String dbName) {
        final File marker = markerFile(dataDirectory, dbName);
        final File dataFile = new File(dataDirectory, dbName);

        // compute runs atomically per key. Concurrent opens of the same database therefore cannot
        // both decide they are first. The file checks and writes happen while that key is held.
        openDepth.compute(marker.getAbsolutePath(), (p, depth) -> {
            if ((depth != null) && (depth > 0))
                return depth + 1; // the database is already being opened on this JVM; leave the marker alone

            if (marker.exists()) {
                // No open is present on this JVM, and yet there is a marker, so the previous one was interrupted.
                record(Kind.interruptedOpen,
                        dataFile.getAbsolutePath(),
                        "A previous attempt to open this database did not run to completion, so its log may hold records that are already in the data file. Replaying them raises a constraint violation, and HSQL discards every record after the first collision.");
            } else
                createMarker(marker);

            return 1;
        });
    }

    static void openFinished(@NotNull final File dataDirectory, @NotNull final String dbName) {
        final File marker = markerFile(dataDirectory, dbName);

        openDepth.compute(marker.getAbsolutePath(), (p, depth) -> {
            // A finish with no recorded start counts as depth 1. It deletes the marker and drops
            // the key rather than going negative.
            final int remaining = (depth == null ? 1 : depth) - 1;
            if (remaining > 0)
                return remaining; // another open of this database is still in progress on this JVM

            deleteMarker(marker);
            // Returning null removes the entry, so finished databases do not stay in the map.
            return null;
        });
    }

    /**
     * Reduces a replay-failure message to the database it names. When a log file path can be
     * extracted, the result is that file's directory joined with the file name up to its first dot.
     * Otherwise, the complete message is returned.
     *
     * Example:
     *     Input: "open continued /data/sync/hub.log line:12"
     *     Output: the absolute path of "/data/sync/hub"
     *
     * @param message - the replay-failure log message pulled from an HSQL SEVERE log message
     */
    @NotNull
    static String databaseNamedIn(@NotNull final String message) {
        // Only the first occurrence of the prefix is used. Without a " line:" suffix, the rest of
        // the message is taken as the path.
        final int start = message.indexOf(REPLAY_FAILURE_PATH_PREFIX);
        if (start < 0)
            return message;

        final int pathStart = start + REPLAY_FAILURE_PATH_PREFIX.length();
        final int pathEnd = message.indexOf(REPLAY_FAILURE_PATH_SUFFIX, pathStart);
        final String path = (pathEnd < 0 ? message.substring(pathStart) : message.substring(pathStart, pathEnd)).trim();
        if (path.isEmpty())
            return message;

        final File logFile = new File(path);
        final File directory = logFile.getParentFile();
        // A bare file name such as "hub.log" has no parent, so the whole message is used as the
        // database.
        if (directory == null)
            return message;

        // Take the lead name of the database file associated with the .log file
        final String logFileName = logFile.getName();
        final int firstDot = logFileName.indexOf('.');
        // Cut at the first dot, so "hub.data.log" gives "hub". A name starting with a dot, such as
        // ".log", gives an empty name and falls back to the message.
        final String dbFileName = firstDot < 0 ? logFileName : logFileName.substring(0, firstDot);
        if (dbFileName.isEmpty())
            return message;

        return new File(directory, dbFileName).getAbsolutePath();
    }

    /**
     * @return Everything found on this JVM run, or an empty list when nothing has been seen.
     */
    @NotNull
    public static List<Finding> getFindings() {
        // A copy is returned so callers can iterate without holding the lock.
        synchronized (findings) {
            return new ArrayList<>(findings.values());
        }
    }

    /**
     * @return Whether anything at all has been found on this JVM run.
     */
    public static boolean hasFindings() {
        synchronized (findings) {
            return !findings.isEmpty();
        }
    }

    /**
     * Formats everything found on this JVM run, or <tt>null</tt> if nothing has been found.
     *
     * @return A description of what was found, or <tt>null</tt> when there is nothing to report.
     */
    @Nullable
    public static String describeFindings() {
        final List<Finding> all = getFindings();
        if (all.isEmpty())
            return null;

        final StringBuilder sb = new StringBuilder("MirrorSync has seen evidence that sync data has lost records. See HD-167475.\n");
        for (Finding f : all)
            sb.append('\n').append(f);
        return sb.toString();
    }

    /**
     * The key includes the detail text. The same kind and database with different message text is
     * counted as a separate finding.
     */
    private static void record(@NotNull final Kind kind, @NotNull final String database, @NotNull final String detail) {
        final String key = kind + "|" + database + "|" + detail;
        final boolean first;
        final int count;
        final String report;

        synchronized (findings) {
            Finding existing = findings.get(key);
            if (existing == null) {
                Finding finding = new Finding(kind, database, detail, System.currentTimeMillis());
                findings.put(key, finding);
                first = true;
                count = 1;
                report = finding.toString();
            } else {
                // Count and lastSeen are only changed here, under the findings lock.
                existing.lastSeen = System.currentTimeMillis();
                existing.count += 1;
                first = false;
                count = existing.count;
                report = existing.toString();
            }
        }

        // Logging happens after the lock is released, so other threads recording findings are not
        // held up by log handlers.
        if (first)
            log.severe("Sync data may have lost records: " + report);
        else
            log.warning("Sync data may have lost records (already reported " + count + " times): " + report);
    }

    private static File markerFile(@NotNull final File dataDirectory, @NotNull final String dbName) {
        return new File(dataDirectory, dbName + MARKER_SUFFIX);
    }

    private static void createMarker(@NotNull final File marker) {
        final File dir = marker.getParentFile();
        // No directory is created. This open proceeds without a marker, so an interruption of it
        // will not be reported.
        if ((dir != null) && !dir.isDirectory())
            return;  // no directory to create it in yet

        try {
            Files.write(marker.toPath(),
                    ("Opened by " + Thread.currentThread().getName() + " at " + new Date() + ". This file is removed when the open finishes. If it is still here, the open did not finish. See HD-167475.").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Failing here must not fail the open, but the interrupted open it would have
            // caught will then go unreported. That is worth stating rather than swallowing.
            log.log(Level.WARNING, "Could not create the open-in-progress marker at '" + marker.getAbsolutePath() + "'; an interrupted open of this database will not be reported.", e);
        }
    }

    private static void deleteMarker(@NotNull final File marker) {
        // A missing marker is not an error. This happens after an unmatched finish, or when the
        // marker could not be created.
        if (!marker.exists())
            return;
        if (!marker.delete())
            log.warning("Could not delete the open-in-progress marker at '" + marker.getAbsolutePath()
                    + "'. The next open of this database will report an interrupted open even though this one finished.");
    }
}
