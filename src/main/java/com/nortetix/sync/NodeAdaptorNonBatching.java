/*
 * Fits a node that writes one record per call onto the list-based insert, update and delete API of
 * NodeAdaptor. Each list method walks its operations in order, calls the matching single-operation
 * abstract method and passes the result to the callback. A DidNotWriteRecordException is logged
 * and turned into a failure result rather than ending the loop, so such a failure still gives the
 * callback one result for that operation. The batch size limits report 1 for writes, while sync
 * object lookups allow 100 per call.
 */
package com.nortetix.sync;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Convenience superclass for NodeAdaptors which do not support batch operations. This class simply implements the
 * batch API (insert/update/delete) by calling the non-batch API (insert/update/delete) for each individual operation.
 */
public abstract class NodeAdaptorNonBatching<E> extends NodeAdaptor {

	protected NodeAdaptorNonBatching(final Database database, final boolean isHub) {
		super(database, isHub);
	}

	public abstract WriteResult insert(final WriteOperation operation) throws DidNotWriteRecordException;

	public abstract WriteResult update(final WriteOperation operation) throws DidNotWriteRecordException;

	public abstract WriteResult delete(final DeleteOperation operation) throws DidNotWriteRecordException;

	@Override
	public void insert(@NotNull final List<WriteOperation> creations, @NotNull final OperationCallback callback, final boolean skipWritingEtag) {
		// A failed operation does not stop the walk: the catch below reports it and the next
		// operation in the list still runs.
		for (final WriteOperation next : creations) {
			try {
				callback.operationDidExecute(insert(next));
			} catch (DidNotWriteRecordException e) {
				log.log(Level.WARNING, next + " failed on " + this, e);
				// The failure result wraps both the operation and its exception, so the callback
				// can tell which record was not written and why.
				callback.operationDidExecute(new InsertResult(next, e));
			}
		}
	}

	public void update(@NotNull final List<WriteOperation> updates, final boolean skipWritingEtag, @NotNull final OperationCallback callback) {
		for (final WriteOperation next : updates) {
			try {
				callback.operationDidExecute(update(next));
			} catch (DidNotWriteRecordException e) {
				log.log(Level.WARNING, next + " failed on " + this, e);
				callback.operationDidExecute(new UpdateResult(next, e));
			}
		}
	}

	@Override
	public void delete(@NotNull final List<DeleteOperation> deletions, @NotNull final OperationCallback callback) {
		for (final DeleteOperation next : deletions) {
			try {
				callback.operationDidExecute(delete(next));
			} catch (DidNotWriteRecordException e) {
				log.log(Level.WARNING, next + " failed on " + this, e);
				callback.operationDidExecute(new DeleteResult(next, e));
			}
		}
	}

	private static final Logger log = Logger.getLogger(NodeAdaptorNonBatching.class.getName());

	@Override
	public int getMaxBatchInsertSize() {
		// A limit of 1 tells callers to size write batches to one operation, matching the
		// per-operation loops above.
		return 1;
	}

	@Override
	public int getMaxBatchUpdateSize() {
		return 1;
	}

	public int getMaxBatchNotifyChangeSize() {
		return 1;
	}

	@Override
	public int getMaxBatchDeleteSize() {
		return 1;
	}

	@Override
	public int getMaxGetSyncObjectsSize() {
		// Lookups of sync objects are not split into single calls here, so a larger limit is
		// reported for them.
		return 100;
	}
}
