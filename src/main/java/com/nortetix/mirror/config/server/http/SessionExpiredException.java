/*
 * Checked exception that carries only a message, used to report an expired session.
 */
package com.nortetix.mirror.config.server.http;

public class SessionExpiredException extends Exception {

  public SessionExpiredException(String message) {
    super(message);
  }

}
