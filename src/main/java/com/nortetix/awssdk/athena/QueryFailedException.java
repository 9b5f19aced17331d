/*
 * Checked exception whose message holds a failed Athena query's reason.
 */
package com.nortetix.awssdk.athena;

public class QueryFailedException extends Exception {
  public QueryFailedException(String message) {
    super(message);
  }
}
