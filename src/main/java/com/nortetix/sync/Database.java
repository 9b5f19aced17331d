package com.nortetix.sync;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for sync databases. The non-abstract methods are defaults that subclasses may
 * override.
 */
public abstract class Database implements AutoCloseable {

	/**
	 * Changed only through setHub.
	 */
	protected boolean hub;

	/**
	 * Close all resources held by this database.
	 */
	@Override
	public void close() {
	}
					
	/** 
	 * @return The maximum number of threads that may use this database instance at the same time.
	 */
	public final int getMaximumSimultaneousSupportedThreads() {return 1;}

	/**
	 * @return A description of this database to display the user.
	 */
	public String getDescription() {
		return toString();
	}

	public void invalidateCaches() {

	}

	/**
	 * The value that can be directly added to a timestamp from this database to get the correct timestamp.
	 *
	 * @return Value to add to timestamps to get correct time, in ms
	 */
	public long getTimeOffset() {
		// Zero means timestamps are used as they are.
		return 0;
	}

	/**
	 * If the database is not time zone aware we must use its current time as source of truth instead of the local
	 * time.
	 *
	 * @return true If the database trusts the time zone relationship between java, driver, and target database process.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isTimeZoneAware() {
		return true;
	}

	/**
	 * @return The time that the database "downloaded" to the computer or started, otherwise -1
	 */
	@SuppressWarnings("SameReturnValue")
	public long getDbDownloadDate() {
		// -1 means no such date is known.
		return -1;
	}

	/**
	 * Compared with Objects.equals when a Conflict looks up a node, so a null argument matches a
	 * null identifier.
	 */
	@Nullable
	public abstract String getDatabaseIdentifier();

	@Nullable
	public abstract Long getLastSyncCompletion();

	@Nullable
	public abstract Long getLastSyncSuccess();

	public abstract void setLastSyncSuccess(Long lastSyncSuccess);

	@Nullable
	public abstract Long getLastSyncWriteTime();

	public boolean isMetadataStored() { return false; }

	public void tickleConnections() throws AbortException {}

	@Nullable
	public abstract String getSyncStoreIdentifier();

	/**
	 * @return The version of the database schema.
	 */
	public String getDatabaseVersion() { return null; }

	@SuppressWarnings("SameReturnValue")
	public boolean shouldRetry(Exception e) {
		// By default, every exception is treated as retryable.
		return true;
	}

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, the same for every operation type.
	 */
	public long getWriteTimeout(OperationType operationType) {
		/*
		 * Default to 30 minutes.
		 */
		return 30 * 60 * 1000;
	}

	public void setNodeFetchTimes(Map<Node, Long> nodeFetchTimes)
		throws AbortException {}

	protected void setHub(boolean hub) {
		this.hub = hub;
	}

	public boolean isHub() {
		return hub;
	}

	public boolean isSkippingFieldsAllowed() {
		return false;
	}
}
