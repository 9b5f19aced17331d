package com.nortetix.mirror.config.server.http;

import com.nortetix.sync.DatabaseException;

/**
 * Extends DatabaseException, so any handler catching DatabaseException also catches this one.
 */
public class MissingContainerRecordException extends DatabaseException {
  /**
   * Constructs a <code>MissingContainerRecordException</code> with the
   * specified detail message.
   *
   * @param message the detail message
   */
  public MissingContainerRecordException(String message) {
    super(message);
  }
}
