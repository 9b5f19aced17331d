package com.nortetix.mirror.model;

/**
 * What happens when a record was changed on more than one side since the last sync.
 */
public enum ConflictStrategy {
    /** The most recent change wins. */
    LastModifiedWins,
    /** The change made on the hub wins. */
    HubWins,
    /** The user of the device picks the winning version. */
    UserPicks,
    /** The administrator is sent an email and picks the winning version. */
    EmailAdministrator
}
