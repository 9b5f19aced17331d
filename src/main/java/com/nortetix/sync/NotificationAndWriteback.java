package com.nortetix.sync;

/** Pairs the notification operation for an object with the write operation used to write it back. */
record NotificationAndWriteback(Operation notification, WriteOperation writeback) {
}
