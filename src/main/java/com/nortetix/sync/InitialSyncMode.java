package com.nortetix.sync;

/**
 * How the records of a spoke are matched with those of the hub the first time the two are
 * synced. The sync store keeps the ordinal, so new modes go at the end.
 */
public enum InitialSyncMode {
    /** The spoke is a copy of the hub; records with the same primary key are the same record. */
    spokeIsDuplicate,
    /** Records with the same primary key are the same record; the others are added to the other side. */
    matchById,
    /** Handled like rebuildSyncData. */
    mergeRecords,
    /** The records of each side are added to the other side; used when the spoke is empty. */
    combineAllRecords,
    /** All records of the spoke are deleted, then it is filled from the hub. */
    eraseSpoke,
    /** The sync data is rebuilt by matching the developer-managed keys of both sides. */
    rebuildSyncData,
    /** Every record of the spoke is scanned, with no cutoff date. */
    dataCollector
}
