/*
 * Immutable holder pairing new username and password with the current ones.
 */
package com.nortetix.fmapi;

public record FMCredentials(String newUsername, String newPassword, String currentUsername, String currentPassword) {
}
