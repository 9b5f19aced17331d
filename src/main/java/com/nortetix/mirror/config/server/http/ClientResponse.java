/*
 * Holds a response body reader alongside the future of its producing task.
 */
package com.nortetix.mirror.config.server.http;

import java.io.Reader;
import java.util.concurrent.Future;

public class ClientResponse {
	public Reader reader;
	public Future<Void> future;
}
