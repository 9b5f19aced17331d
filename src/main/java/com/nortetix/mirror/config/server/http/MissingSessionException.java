/*
 * Defines a checked exception that only passes its detail message to Exception.
 */
package com.nortetix.mirror.config.server.http;

public class MissingSessionException extends Exception {
  public MissingSessionException(String message) {
    super(message);
  }
}
