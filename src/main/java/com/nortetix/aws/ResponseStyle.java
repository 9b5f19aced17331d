/*
 * defaultSend takes one style for the body it writes and another for the reply it reads.
 */
package com.nortetix.aws;

/**
 * How a request body is written and how a response body is read: as XML (query protocol replies),
 * as JSON (JSON protocol bodies), or not at all.
 */
public enum ResponseStyle {
    xml,
    json,
    none
}
