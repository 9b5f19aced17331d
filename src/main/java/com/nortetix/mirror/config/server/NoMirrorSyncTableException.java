package com.nortetix.mirror.config.server;

import java.sql.SQLException;

/**
 * Thrown when the MirrorSync table does not exist.
 */
public class NoMirrorSyncTableException extends SQLException {
}
