/*
 * Immutable record of one delete: its sync id and the node id on the hub. toString prints both for
 * logging.
 */
package com.nortetix.sync;

public class DeleteLog {
	private final long syncId;
	private final String nodeIdOnHub;

	public DeleteLog(long syncId, String nodeIdOnHub) {
		this.syncId = syncId;
		this.nodeIdOnHub = nodeIdOnHub;
	}

	public long getSyncId() {
		return syncId;
	}

	public String getNodeIdOnHub() {
		return nodeIdOnHub;
	}

	@Override
	public String toString() {
		return "DeleteLog{" +
				"nodeIdOnHub='" + nodeIdOnHub + '\'' +
				", syncId=" + syncId +
				'}';
	}
}
