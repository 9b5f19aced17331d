package com.nortetix.mirror.config.server;

import com.nortetix.sync.OperationsSummary;

import org.jetbrains.annotations.NotNull;

/**
 * A SyncResult represents two things.
 * <ol>
 *     <li>The message which results from a sync, and</li>
 *     <li>The summary of the sync (record counts inserted, deleted, etc.)</li>
 * </ol>
 * @param message the result message for this sync
 * @param summary the summary of operations this sync has made
 */
public record SyncResult(String message, @NotNull OperationsSummary summary)
{
}
