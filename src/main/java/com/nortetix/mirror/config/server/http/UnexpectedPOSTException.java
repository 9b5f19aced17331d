/*
 * A DatabaseException that carries an arbitrary reply object next to its message, which a handler
 * can fetch with getPendingReply.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.sync.DatabaseException;

public class UnexpectedPOSTException extends DatabaseException {
	private final Object pendingReply;
	
	public UnexpectedPOSTException(String message, Object pendingReply) {
		super(message);
		this.pendingReply = pendingReply;
	}

	public Object getPendingReply() {
		return pendingReply;
	}
}
