/*
 * Holds a username and password, and its toString shows only the username, so logging the record
 * does not print the password.
 */
package com.nortetix.data;

/**
 * A username and password, for example decoded from an HTTP Basic Authorization header. The
 * password is left out of {@link #toString()}.
 */
public record Credentials(String username, String password) {
  @Override
  public String toString() {
    return "Credentials{username='" + username + "'}";
  }
}
