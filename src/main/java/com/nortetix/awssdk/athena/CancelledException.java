/*
 * Checked exception, with no message, for a polled Athena query that was cancelled.
 */
package com.nortetix.awssdk.athena;

public class CancelledException extends Exception {
}
