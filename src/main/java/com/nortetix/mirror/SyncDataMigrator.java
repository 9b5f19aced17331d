/*
 * Holds settings for moving sync data from a source directory to a target directory: both
 * directories, a database username and password, and a dev-mode flag, all fixed at construction.
 * Calling migrate throws a RuntimeException in every case, so no migration is performed.
 */
package com.nortetix.mirror;

import java.io.File;
import java.util.logging.Logger;

public class SyncDataMigrator {
  private static final Logger log = Logger.getLogger(SyncDataMigrator.class.getName());
  private final File sourceDirectory;
  private final File targetDirectory;
  private final String dbUsername;
  private final String dbPassword;
  private final boolean devMode;

  public SyncDataMigrator(
    File sourceDirectory,
    File targetDirectory,
    String dbUsername,
    String dbPassword,
    boolean devMode
  ) {
    this.sourceDirectory = sourceDirectory;
    this.targetDirectory = targetDirectory;
    this.dbUsername = dbUsername;
    this.dbPassword = dbPassword;
    this.devMode = devMode;
  }

  public void migrate() {
    throw new RuntimeException("This isn't working properly. It was working prior to this but we decided to do it a " +
      "different way, and the subsequent changes broke it. We decided to shelve this for now, so I'm ceasing work on it.");
  }
}
