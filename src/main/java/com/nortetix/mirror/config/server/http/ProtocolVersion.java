/*
 * Enumerates the two protocol versions, V1 and V6.
 */
package com.nortetix.mirror.config.server.http;

public enum ProtocolVersion {
    V1,
    V6
}
