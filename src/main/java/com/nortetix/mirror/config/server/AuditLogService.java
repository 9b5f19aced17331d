package com.nortetix.mirror.config.server;

import com.nortetix.core.AppSettings;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.System.currentTimeMillis;
import static java.lang.Thread.currentThread;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;
import static java.util.logging.Logger.getLogger;

/**
	Delegates all operations on the AuditLog to a single background thread.
	This way, all db operations are serial.
 */
public final class AuditLogService implements AutoCloseable {
	private static final Logger log = getLogger(AuditLogService.class.getName());

	private static final ConcurrentMap<File, AuditLogService> servicesByDir = new ConcurrentHashMap<>();
	/** One lock per directory, so that opening/closing one audit log doesn't block others */
	private static final ConcurrentMap<File, Object> startLocks = new ConcurrentHashMap<>();
	/** If this many items are waiting, the thread queuing an operation is blocked with repeated
	 * 30 second sleeps until the queue has become shorter.
	 */	
	private static final int MAX_QUEUE_LENGTH = 100_000;

	/** The most recently provided non-null configuration, used to create tables and columns
	 * when the log is opened. It may change at any time.
	 */
	@Nullable
	private volatile MirrorConfig latestConfig;
	private final CompletableFuture<Void> terminated;
	/** The open audit log. Only used on the executor thread. */
	private AuditLog auditLog;
	/** Null until the executor thread has run its first task */
	private volatile Thread executorThread;
	private int queueLength;

	/** A single thread, so all audit log operations run serially. */
	private final ExecutorService executorService;

	@NotNull
	private final File auditLogDir;

	private enum State { open, full, closing, closed }
	private volatile State state;
	/** Operations queued before the service closed, but not yet started when the executor disposed of them. */
	private final AtomicInteger discardedWhileClosing;
	/** Writes failed since the log filled. Executor thread only. */
	private long failedWhileFull;
	/** When the full-log reminder was last logged. Executor thread only. */
	private long lastFullReminder;
	private final Object queueLengthLock;

	public interface Worker<E> {
		E call(AuditLog auditLog) throws Exception;
	}

	/**
	 * This will synchronously invoke the worker through the queue - the queue is only for the concurrent clients
	 * 
	 * @throws InterruptedException if the current thread is interrupted while waiting
	 * @throws IllegalStateException if the instance is closed (failed to open and removed from the cache)
	 */
	public <E> E invokeNow(Worker<E> worker) throws InterruptedException{
		// Interruption is logged, the interrupt flag is set again, and the exception is rethrown.
		// Any other failure, including the IllegalStateException from a closed instance, is logged
		// and rethrown unchanged.
		try {
			Future<E> future = queue(worker);
			return ThreadUtil.getInterruptible(future);
		} catch (InterruptedException e){
			log.log(SEVERE, "AuditLogService "+worker+" on thread "+Thread.currentThread().getName()+" was interrupted", e);
			Thread.currentThread().interrupt();
			throw e;
		} catch (Exception e){
			log.log(SEVERE, "Could not invoke "+worker+" on thread "+Thread.currentThread().getName(), e);
			throw e;
		}
	}

	private AuditLogService(@NotNull File auditLogDir, @Nullable MirrorConfig config){
		state = State.open;
		terminated = new CompletableFuture<>();
		discardedWhileClosing = new AtomicInteger();
		queueLength = 0;
		queueLengthLock = new Object();
		this.auditLogDir = auditLogDir;
		this.latestConfig = config;
		// The thread is named once, from the config given here. Later configs passed to get() do
		// not rename it.
		executorService = Executors.newSingleThreadExecutor(new MyThreadFactory("AuditLogService ("+(config == null ? "<No configuration>":config.getName())+")"));
	}

	/**
	 * Opens or creates the HSQL files. Must not be called more than once per instance.
	 * If this fails, the instance is closed and not cached, so the next client call
	 * can try again.
	 */
	private void start(){
		log.log(INFO, "Starting up "+this);
		// executorThread is set before the log opens, so get() and closeAndWait() already
		// recognise this thread while schema creation is running.
		Future<Void> opening = executorService.submit(() -> {
			executorThread = Thread.currentThread();
			auditLog = openAuditLogConnection();
			return null;
		});
		try {
			// start() must not return before the open attempt finishes, even if interrupted. get()
			// decides from the result whether to cache this instance.
			getUninterruptibly(opening);
		} catch (ExecutionException e){
			log.log(SEVERE, "Could not instantiate AuditLog, removing "+this, e.getCause());
			// A failed open leaves this instance closed. get() then does not cache it, so the next
			// call tries again.
			state = State.closed;
			executorService.shutdown();
			terminated.complete(null);
			return;
		}
		// Directories left by replacing a full log are deleted without waiting for it.
		deleteFullSiblingsInBackground(auditLogDir);
	}


	private AuditLog openAuditLogConnection() throws Exception {
		try {
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		} catch (ClassNotFoundException e){
			throw new IllegalStateException("hsql jar is not loaded in the classpath", e);
		}

		// File location and name
		File dataDirectory = auditLogDir;
		String dbName = "AuditLog";

		// Create the data file dir
		if (!dataDirectory.isDirectory()){
			if (!dataDirectory.mkdirs()){
				throw new IOException("Could not create AuditLog data directory at "+dataDirectory);
			}
		}
		File dataFile = new File(dataDirectory, dbName);

		// Keep HSQL from reconfiguring the logging
		System.setProperty("hsqldb.reconfig_logging", "false");
		log.config("Opening AuditLog HSQL connection to file at "+dataFile.getAbsolutePath());
		final String url;
		if (isExternalHsqlServer()){
			url = "jdbc:hsqldb:hsql://localhost;file:"+dataFile.getAbsolutePath();
		} else {
			url = "jdbc:hsqldb:file:" + dataFile.getAbsolutePath();
		}

		Properties props = new Properties();  
		// Shut the database down when its last connection closes
		props.setProperty("shutdown","true");
		props.setProperty("user", "SA"); 
		props.setProperty("password", "");
		props.setProperty("hx.keep_log", "1");
		props.setProperty("hsqldb.cache_file_scale", "256");
		props.setProperty("hsqldb.lock_file", "false");
		Driver driver = DriverManager.getDriver(url);
		Connection connection;
		try {
			connection = driver.connect(url, props);
		} catch (Exception e) {
			// The second attempt changes only the user property. The third attempt rewrites the
			// database files first.
			props.setProperty("user", "");
			try {
				connection = driver.connect(url, props);
			} catch (Exception e2) {
				// Rewrite the database files, then try connecting once more
				log.log(Level.WARNING, "Failed to connect to AuditLog database at "+dataFile, e2);
				try {
					HsqlJoinStore.rewriteDatabase(e, dataDirectory, dbName, "", "");
					connection = driver.connect(url, props);
				} catch (SQLException ex) {
					// The first connection failure is rethrown, not the later ones. A failure from
					// the rewrite that is not an SQLException propagates as it is.
					throw e;
				}
			}
		}
		// If setting up the log fails, the connection is closed
		try {
			try (Statement statement = connection.createStatement()) {
				// The value comes from the internalDatabaseCache setting and defaults to 15000.
				statement.execute("SET FILES CACHE SIZE "+AppSettings.getSharedInstance().getProperty("internalDatabaseCache", "15000"));
			}

			log.config("Finished opening HSQL connection to AuditLog file at "+dataFile.getAbsolutePath());

			AuditLog result = new AuditLog(connection);
			// only creates the schema if necessary:
			result.createSchemaIfNeeded();
			// The volatile field is read once, so the null check and createTablesAndColumns see
			// the same config.
			MirrorConfig config = latestConfig;
			if (config != null) {
				result.createTablesAndColumns(config);
			} else {
				log.log(Level.WARNING, "Starting AuditLog with null config, tables & columns may not be generated!");
			}
			return result;
		} catch (Exception | Error e){
			try {
				connection.close();
			} catch (SQLException e3){
				e.addSuppressed(e3);
			}
			throw e;
		}
	}

	/**
	 * 
	 * @param config
	 *            If not null, remembered as the latest configuration, which is used to
	 *            create tables and columns when the log is opened.
	 * @param auditLogDir      The data file and config file will be located in this directory
	 * @param createIfNecessary  If there is an existing non-closed instance for this auditLogDir, caches and returns it,
	 * otherwise whether to create and cache the instance if it does not exist
	 * @return An instance; if createIfNecessary is false, whatever is cached (possibly closed), or null.
	 */
	@Nullable
	public static AuditLogService get(@Nullable MirrorConfig config, File auditLogDir, boolean createIfNecessary) {
		AuditLogService existing = servicesByDir.get(auditLogDir);
		if (existing != null && !existing.isClosed()) {
			existing.noteConfig(config);
			return existing;
		}
		if (!createIfNecessary){
			return existing;
		}
		// Here the executor thread of a closed service is calling back in. It would wait 60
		// seconds below for a termination that only it can complete, so it gets the closed
		// instance back instead.
		if (existing != null && Thread.currentThread() == existing.executorThread) {
			return existing;
		}
		synchronized (startLock(auditLogDir)) {
			existing = servicesByDir.get(auditLogDir);
			if (existing != null) {
				if (!existing.isClosed()) {
					existing.noteConfig(config);
					return existing;
				}
				// A timeout means a previous operation has not yet freed the audit log files.
				log.log(Level.WARNING, "Cache hit for closed " + existing + ", instantiating new AuditLog");
				if (!existing.awaitTermination(CLOSE_WAIT_SECONDS)) {
					log.severe(existing + " is still finishing an operation after 60 seconds; not opening a second connection to the same files while it is");
					return existing;
				}
				// The two-argument remove only drops the entry if it still maps to this closed
				// instance.
				servicesByDir.remove(auditLogDir, existing);
			}
			AuditLogService result = new AuditLogService(auditLogDir, config);
			result.start();
			// Only a successfully started service is cached. A failed one is returned closed, so
			// queue() on it throws.
			if (!result.isClosed()) {
				servicesByDir.put(auditLogDir, result);
			}
			return result;
		}
	}

	/** Serializes creating, caching, closing, and removing the service for one audit log directory. */
	private static Object startLock(File auditLogDir) {
		return startLocks.computeIfAbsent(auditLogDir, dir -> new Object());
	}

	private void noteConfig(@Nullable MirrorConfig config){
		if (config != null) {
			latestConfig = config;
		}
	}

	public static Map<File, AuditLogService> getServicesByDir() {
		return Collections.unmodifiableMap(servicesByDir);
	}

	public int getQueueLength() {
		synchronized (queueLengthLock){
			return queueLength;
		}
	}

	@NotNull
	public File getAuditLogDir() {
		return auditLogDir;
	}

	/** Queue length from which the queue length is logged at INFO */
	private static final int WARN_QUEUE_LEN_AFTER = 1_000;

	/**
	 * This will invoke the worker through the queue - the queue is only for the concurrent clients
	 * 
	 * @throws IllegalStateException if the instance is closed
	 */
	public <E> Future<E> queue(Worker<E> worker) {
		if (isClosed()) {
			String msg = worker + " was not invoked, as " + this + " is closed";
			log.log(SEVERE, msg);
			throw new IllegalStateException(msg);
		}
		int queueLength;
		synchronized (queueLengthLock){
			// The count includes the operation being queued now and stays counted while its caller
			// is blocked below. It drops only when runQueued finishes or submit is rejected.
			queueLength = ++this.queueLength;
			// The memory check runs only on every 100th queued operation from 1,000 on, for
			// example at 1,000, 1,100 and 1,200.
			if (queueLength >= WARN_QUEUE_LEN_AFTER && queueLength % 100 == 0){
				log.info("After queuing AuditLog operation, queue length is "+queueLength+". This indicates high activity volume. " +
					"It may also mean that the disk where the sync data is being stored is slow.");
				while (this.queueLength > 0){
					try {
						Engine.memoryCheck("Queued items in audit log", INFO);
						break;
					} catch (AbortException e) {
						log.log(Level.WARNING, "Memory is very low while queuing operations to the audit log. Will wait 30 seconds", e);
						try {
							// wait() releases queueLengthLock, so the executor can keep
							// decrementing. The loop ends when memory recovers, the queue empties
							// (notifyAll), or the wait is interrupted.
							queueLengthLock.wait(30_000L);
						} catch (InterruptedException e2){
							log.log(SEVERE, "30 second pause to recover memory has been interrupted");
							break;
						}
					}
				}
			}
		}
		// This is a snapshot. It is re-read under the lock after every 30 second sleep, and the
		// loop repeats while it stays at or above MAX_QUEUE_LENGTH. After an interrupt it simply
		// sleeps again.
		while (queueLength >= MAX_QUEUE_LENGTH){
			log.warning("Queue size has reached "+new DecimalFormat("#,###").format(MAX_QUEUE_LENGTH)+" - will block the current thread ("+currentThread().getName()+") for 30 seconds to allow the audit log time to catch up. " +
					"This will slow down the sync. To prevent this, either disable the audit logging in the context.xml file, or get a faster disk.");
			try {
				//noinspection BusyWait
				Thread.sleep(30_000L);
				synchronized (queueLengthLock) {
					queueLength = this.queueLength;
				}
				log.info("Finished blocking; queueLength (including the task that was blocked from running) is now "+queueLength);
			} catch (InterruptedException e){
				log.log(WARNING, "Interrupted while waiting for audit log to clear out.");
			}
		}
		step("beforeSubmit");
		try {
			return executorService.submit(() -> runQueued(worker));
		} catch (RejectedExecutionException e) {
			// The count was already raised, so it must be lowered here or waitForQueueToEmpty
			// would never return.
			decrementQueueLength();
			String msg = worker + " was not invoked, as " + this + " is closed";
			log.log(SEVERE, msg);
			throw new IllegalStateException(msg, e);
		}
	}

	private <E> E runQueued(Worker<E> worker) throws Exception {
		// This is recorded on every run, so that get() and closeAndWait() can recognise calls made
		// from inside a worker.
		executorThread = currentThread();
		try {
			// Operations queued before beginClose() run before its close task, which is FIFO on
			// one thread. They are rejected here and counted, so closing does not wait for them to
			// do real work.
			if (state == State.closing || state == State.closed) {
				discardedWhileClosing.incrementAndGet();
				throw new IllegalStateException(worker + " was not invoked, as " + this + " closed before it started");
			}
			try {
				return worker.call(auditLog);
			} catch (Exception e) {
				if (isSizeLimit(e)) {
					sizeLimitReached(worker, e);
				} else {
					log.log(WARNING, worker + " error for queued operation: " + e, e);
				}
				throw e;
			}
		} finally {
			// The count is lowered for discarded and failed operations too. Otherwise
			// waitForQueueToEmpty() would wait forever.
			decrementQueueLength();
		}
	}

	private void decrementQueueLength(){
		int queueLen;
		synchronized (queueLengthLock){
			queueLen = --queueLength;
			// Waking at zero releases both waitForQueueToEmpty() and the low-memory wait in
			// queue().
			if (queueLen <= 0){
				queueLengthLock.notifyAll();
			}
		}
		if (queueLen > WARN_QUEUE_LEN_AFTER && queueLen % 100 == 0){
			log.info("After finishing AuditLog queued operation, queue length is still "+queueLen);
		}
	}

	/** Part of the message HSQL gives when a data file has reached its size limit. */
	private static final String SIZE_LIMIT_MESSAGE = "data file size limit is reached";

	/**
	 * HSQL refuses writes once a data file hits its configured size limit. Recognize the exception
	 * wrapped around it.
	 */
	static boolean isSizeLimit(Throwable t){
		while (t != null){
			String message = t.getMessage();
			// The whole cause chain is checked case-insensitively, because the HSQL message may be
			// wrapped several levels deep.
			if (message != null && message.toLowerCase().contains(SIZE_LIMIT_MESSAGE)){
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	/** How often to log that the audit log is still full. */
	private static final long FULL_REMINDER_MILLIS = TimeUnit.MINUTES.toMillis(10);

	/** Appended, with a timestamp, to the directory name of a full log that is being replaced. */
	private static final String FULL_SUFFIX = ".full-";

	private void sizeLimitReached(Worker<?> worker, Exception e){
		// In the full state, operations are still accepted and each one fails. The reminder is
		// logged at most once per FULL_REMINDER_MILLIS (10 minutes).
		if (state == State.full){
			failedWhileFull++;
			long now = currentTimeMillis();
			if (now - lastFullReminder >= FULL_REMINDER_MILLIS){
				lastFullReminder = now;
				log.severe("The audit log in "+auditLogDir+" is still full: "+new DecimalFormat("#,###").format(failedWhileFull)
					+" audit log writes have failed since it filled. Use Reset Audit Log in the MirrorSync configuration client to start a new one.");
			}
			return;
		}
		log.severe("The audit log in "+auditLogDir+" has reached its maximum size, so "+worker+" was not written: "+e);
		if (isClosed()){
			return;
		}
		if (!Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("autoResetFullAuditLog", "true"))){
			keepFullLog("the autoResetFullAuditLog setting is false");
		} else if (isExternalHsqlServer()){
			keepFullLog("it is served by an external HSQL server, so this server cannot tell whether it is safe to replace");
		} else {
			replaceFullLog();
		}
		step("sizeLimitHandled");
	}

	/** The full log stays in place, so every write keeps failing until an operator resets it. */
	private void keepFullLog(String reason){
		// The check is made under the same lock that beginClose() uses, so a concurrent close is
		// never overwritten by full.
		synchronized (this){
			if (state == State.closing || state == State.closed){
				return;
			}
			state = State.full;
		}
		failedWhileFull = 0;
		lastFullReminder = currentTimeMillis();
		log.severe("The full audit log in "+auditLogDir+" was not replaced, because "+reason
			+". Audit log writes will fail until it is reset with Reset Audit Log in the MirrorSync configuration client.");
	}

	/**
	 * Moves the full log's directory aside, opens a new, empty log in its place and deletes the
	 * old directory in the background. If a step fails, the full log is reopened and kept.
	 */
	private void replaceFullLog(){
		// For example, a directory "logs" becomes "logs.full-12345" if currentTimeMillis() is
		// 12345. fullSiblings() matches this name.
		File full = new File(auditLogDir.getParentFile(), auditLogDir.getName()+FULL_SUFFIX+currentTimeMillis());
		step("beforeClose");
		// The connection is closed first so HSQL shuts the database down (shutdown=true). The
		// files are only moved if no other connection still holds them.
		auditLog.close();
		auditLog = null;
		if (isOpenInHsql()){
			// Another connection still uses these files, so they must not be moved.
			reopenAfterFailedReplacement("HSQL still has it open through another connection");
			return;
		}
		step("beforeRename");
		try {
			// ATOMIC_MOVE means the directory is either renamed whole or not at all. No copy is
			// attempted.
			Files.move(auditLogDir.toPath(), full.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | RuntimeException e){
			log.log(Level.WARNING, "Could not rename "+auditLogDir+" to "+full, e);
			reopenAfterFailedReplacement("its directory could not be renamed");
			return;
		}
		step("afterRename");
		try {
			auditLog = openAuditLogConnection();
		} catch (Exception e){
			log.log(SEVERE, "Could not open a new audit log in "+auditLogDir+"; restoring the full one", e);
			try {
				// The partly created new directory is removed first, since the full one cannot be
				// moved back onto an existing directory.
				deleteRecursive(auditLogDir.toPath());
				Files.move(full.toPath(), auditLogDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException|RuntimeException e2){
				log.log(SEVERE, "Could not restore the full audit log from "+full+" to "+auditLogDir+"; closing "+this, e2);
				closeOnExecutorThread();
				return;
			}
			reopenAfterFailedReplacement("a new log could not be opened");
			return;
		}
		step("afterReopen");
		log.severe("The audit log in "+auditLogDir+" was full, so it has been replaced with a new, empty one. "
			+"The history it held has been deleted.");
		// The old directory is deleted only after the new log is open. If the deletion fails,
		// deleteFullSiblingsInBackground() retries on the next start.
		deleteInBackground(full.toPath());
	}

	private void reopenAfterFailedReplacement(String reason){
		try {
			auditLog = openAuditLogConnection();
		} catch (Exception e){
			log.log(SEVERE, "Could not reopen the full audit log in "+auditLogDir+"; closing "+this, e);
			closeOnExecutorThread();
			return;
		}
		keepFullLog(reason);
	}

	/**
	 * Whether HSQL still lists this log's data file among its open databases. org.hsqldb is
	 * reached by name; if that fails, the log counts as open, so nothing is replaced.
	 */
	@SuppressWarnings("rawtypes")
	private boolean isOpenInHsql(){
		Collection<?> uris;
		try {
			uris = (Collection) Class.forName("org.hsqldb.DatabaseManager").getMethod("getDatabaseURIs").invoke(null);
		} catch (ReflectiveOperationException|RuntimeException e){
			log.log(Level.WARNING, "Could not read HSQL's list of open databases", e);
			// If the list cannot be read, the log is treated as still open, so the files are not
			// moved.
			return true;
		}
		File dataFile = new File(auditLogDir, "AuditLog");
		List<String> paths = new ArrayList<>(List.of(dataFile.getAbsolutePath()));
		try {
			paths.add(dataFile.getCanonicalPath());
		} catch (IOException e){
			log.log(Level.FINE, "Could not resolve "+dataFile, e);
		}
		for (Object uri : uris){
			String text = String.valueOf(uri);
			for (String path : paths){
				// Paths are compared by suffix, so a scheme prefix in the listed URI does not
				// matter. Checking both the absolute and the canonical path catches a directory
				// reached through a link.
				if (text.endsWith(path)){
					return true;
				}
			}
		}
		return false;
	}

	/** Whether the audit log is served by an external HSQL server (the externalHsqlServer setting). */
	private static boolean isExternalHsqlServer(){
		return Boolean.parseBoolean(AppSettings.getSharedInstance().getProperty("externalHsqlServer"));
	}

	/** If set, called with the name of each step as it is reached. */
	static volatile Consumer<String> stepHook;

	private static void step(String name){
		Consumer<String> hook = stepHook;
		if (hook != null){
			hook.accept(name);
		}
	}

	/** How long to wait for a service to finish closing. */
	private static final long CLOSE_WAIT_SECONDS = 60;

	/**
	 * Starts closing every service, then waits for each of them to finish.
	 */
	public static void stopAll(){
		// The list is copied because closing removes entries from servicesByDir. All closes start
		// before any wait, so the services shut down in parallel.
		Collection<AuditLogService> values = new ArrayList<>(servicesByDir.values());
		for (AuditLogService eachService : values){
			eachService.beginClose();
		}
		for (AuditLogService eachService : values){
			eachService.awaitTermination(CLOSE_WAIT_SECONDS);
		}
	}

	@Override
	public void close(){
		closeAndWait();
	}

	/**
	 * Closes this service and waits for the files to be closed. On the executor thread itself,
	 * closes right away.
	 * @return whether it finished closing in time
	 */
	public boolean closeAndWait(){
		// The executor thread cannot wait for terminated, because it would have to complete that
		// itself. So it closes at once.
		if (currentThread() == executorThread){
			closeOnExecutorThread();
			return true;
		}
		beginClose();
		return awaitTermination(CLOSE_WAIT_SECONDS);
	}

	private void beginClose(){
		synchronized (this){
			if (state == State.closing || state == State.closed){
				return;
			}
			state = State.closing;
		}
		log.log(INFO, "Closing AuditLogService "+this);
		try {
			// The close task goes behind the operations already queued. runQueued discards those
			// because the state is now closing.
			executorService.submit(this::closeOnExecutorThread);
		} catch (RejectedExecutionException e){
			log.log(WARNING, this+" had already stopped accepting work", e);
		}
		executorService.shutdown();
	}

	/**
	 * Closes the audit log. Operations that are still queued are not run once the state is
	 * closing, and the queue does not have to empty to get here.
	 */
	private void closeOnExecutorThread(){
		// This can also be reached straight from replaceFullLog() without beginClose(), so it sets
		// closing itself.
		synchronized (this){
			state = State.closing;
		}
		step("closing");
		if (auditLog != null){
			auditLog.close();
			auditLog = null;
		}
		int discarded = discardedWhileClosing.getAndSet(0);
		if (discarded > 0){
			log.info(discarded+" queued audit log operations were discarded because "+this+" closed before they started");
		}
		synchronized (this){
			state = State.closed;
		}
		executorService.shutdown();
		// Only the instance that is registered gets unregistered: a replacement may already
		// own this directory's key.
		servicesByDir.remove(auditLogDir, this);
		terminated.complete(null);
	}

	boolean awaitTermination(long seconds){
		try {
			terminated.get(seconds, TimeUnit.SECONDS);
			return true;
		} catch (TimeoutException e){
			log.severe(this+" is still running an operation after "+seconds+" seconds; it will close when that operation finishes");
			return false;
		} catch (InterruptedException e){
			currentThread().interrupt();
			// The interrupt flag is restored. The result reports whether the service happened to
			// finish anyway.
			return terminated.isDone();
		} catch (ExecutionException e){
			// terminated is never completed exceptionally, but either way it is done.
			return true;
		}
	}

	public boolean isClosed() {
		State s = state;
		return s == State.closing || s == State.closed;
	}

	/**
	 * Blocks until the queue of operations to be written to the log is empty.
	 * @throws InterruptedException if the current thread is interrupted during this time
	 */
	public void waitForQueueToEmpty() throws InterruptedException {
		synchronized (queueLengthLock){
			while (queueLength > 0){
				log.info("AuditLogQueue length is "+queueLength+" for "+auditLogDir.getName()+"; will wait for it to empty...");
				queueLengthLock.wait(20_000L);
			}
			if (queueLength < 0){
				log.warning("Queue length should never be negative, but it is: "+queueLength+" for "+auditLogDir.getName());
			}
		}
		log.info("AuditLogQueue is empty for "+auditLogDir.getName());
	}

	/**
	 * Closes the open AuditLog files if necessary, then deletes the files.
	 * @return false if the service did not finish closing in time, so nothing was deleted
	 * @throws IOException If the files could not be deleted
	 */
	public static boolean closeAndDelete(@NotNull File auditLogDir) throws IOException {
		synchronized (startLock(auditLogDir)) {
			AuditLogService existing = servicesByDir.get(auditLogDir);
			// If the service has not finished closing, the files may still be open, so nothing is
			// deleted.
			if (existing != null && !existing.closeAndWait()) {
				return false;
			}
			deleteAuditLogFiles(auditLogDir);
			return true;
		}
	}

	private static void deleteAuditLogFiles(@NotNull File auditLogDir) throws IOException {
		deleteRecursive(auditLogDir.toPath());
		for (File full : fullSiblings(auditLogDir)){
			deleteRecursive(full.toPath());
		}
	}

	/**
	 * Directories next to this one that were left by replacing a full audit log.
	 */
	static List<File> fullSiblings(@NotNull File auditLogDir){
		File parent = auditLogDir.getParentFile();
		String name = auditLogDir.getName();
		Matcher m = CONFIG_DIR_ID.matcher(name);
		// For a directory named after a MirrorConfig, siblings are matched by the id prefix alone.
		// For example, "MirrorConfig{id=X,name=B}.full-123" is found for
		// "MirrorConfig{id=X,name=A}" when X is the same 36 characters. Other names need the exact
		// name followed by the suffix and digits.
		Pattern sibling = m.find()
			? Pattern.compile(Pattern.quote(m.group())+".*"+Pattern.quote(FULL_SUFFIX)+"\\d+")
			: Pattern.compile(Pattern.quote(name+FULL_SUFFIX)+"\\d+");
		// listFiles returns null if the parent is not a readable directory, and that gives an
		// empty list.
		File[] found = parent == null ? null : parent.listFiles((dir, n) -> sibling.matcher(n).matches());
		return found == null ? List.of() : List.of(found);
	}

	/** Matches the id prefix of a directory named after a MirrorConfig. */
	private static final Pattern CONFIG_DIR_ID = Pattern.compile("^MirrorConfig\\{id=[0-9a-fA-F-]{36},");

	/**
	 * Deletes the directories left by replacing a full log, without waiting for it.
	 */
	private static void deleteFullSiblingsInBackground(@NotNull File auditLogDir){
		for (File full : fullSiblings(auditLogDir)){
			log.warning("Deleting "+full+", left by replacing a full audit log");
			deleteInBackground(full.toPath());
		}
	}

	/**
	 * Deletes the directory on a daemon thread. A failure is logged, and the next startup
	 * of this audit log tries again.
	 */
	private static void deleteInBackground(Path dir){
		Thread thread = new Thread(() -> {
			try {
				deleteRecursive(dir);
				log.info("Deleted "+dir);
			} catch (IOException|RuntimeException e){
				log.log(Level.WARNING, "Could not delete "+dir+"; it will be tried again the next time this audit log starts", e);
			}
		}, "Delete "+dir.getFileName());
		thread.setDaemon(true);
		thread.start();
	}

	private static final int MAX_DELETE_PASSES = 100;

	static void deleteRecursive(Path dir) throws IOException {
		// Files may appear while the directory is being emptied, so keep going until it is
		// gone, up to MAX_DELETE_PASSES passes.
		int pass = 0;
		while (Files.exists(dir)){
			// This limit keeps a directory that keeps refilling from looping forever. After 100
			// passes, IOException is thrown.
			if (pass == MAX_DELETE_PASSES){
				throw new IOException("Could not delete "+dir+"; files keep appearing in it");
			}
			List<Path> paths;
			try (Stream<Path> walk = Files.walk(dir)){
				// Reverse order puts every entry before its parent directory, so children are
				// deleted first.
				paths = walk.sorted(Comparator.reverseOrder()).toList();
			} catch (NoSuchFileException e){
				// The directory vanished during the walk. The outer loop then stops, because it no
				// longer exists.
				paths = List.of();
			} catch (UncheckedIOException e){
				if (e.getCause() instanceof NoSuchFileException){
					paths = List.of();
				} else {
					throw e.getCause();
				}
			}
			for (Path p : paths){
				try {
					Files.deleteIfExists(p);
				} catch (DirectoryNotEmptyException ignored){
					// Deletion will be tried again next time
				}
			}
			pass++;
		}
	}

	private static <T> T getUninterruptibly(Future<T> future) throws ExecutionException {
		boolean interrupted = false;
		try {
			while (true){
				try {
					return future.get();
				} catch (InterruptedException ignored){
					interrupted = true;
				}
			}
		} finally {
			if (interrupted){
				currentThread().interrupt();
			}
		}
	}

	@Override
	public String toString() {
		return "AuditLogService{" +
			"auditLogDir=" + auditLogDir +
			'}';
	}
}
