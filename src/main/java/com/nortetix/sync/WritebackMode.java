package com.nortetix.sync;

/**
 * Chooses which part of a write may touch the writeback value.
 */
public enum WritebackMode {
    setWritebackOnly,   // Make no other changes to row/index except to set writeback
    setAllButWriteback, // Make all other changes to the row, except don't change writeback
    ignoreWriteback     // Ignore writeback entirely
}
