package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.HttpIOException;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeDatabaseStatusRequest extends AdminAPIRequest<CompletableFuture<Void>> {

  /**
   * A target status sent to the server, with the database statuses that count as done. For
   * example, PAUSED also accepts CLOSED, CLOSING and OPENING.
   */
  public enum Status {
    OPENED(Database.Status.NORMAL),

    PAUSED(Database.Status.PAUSED, Database.Status.CLOSED, Database.Status.CLOSING, Database.Status.OPENING),
    RESUMED(Database.Status.NORMAL, Database.Status.CLOSED, Database.Status.CLOSING, Database.Status.OPENING),
    CLOSED(Database.Status.CLOSED);

    final Database.Status[] expectedStatus;

    Status(Database.Status... expectedStatus) {
      this.expectedStatus = expectedStatus;
    }

    /**
     * True when the status equals any accepted entry. The check is by identity, which works
     * because Database.Status values are enum constants.
     */
    public boolean isExpected(Database.Status status) {
      return Arrays.stream(expectedStatus).anyMatch(x -> x == status);
    }
  }

  @NotNull
  private final String databaseId;
  private final Status newStatus;
  private final String closeMessage;
  private final boolean force;

  @SuppressWarnings("FieldCanBeLocal")
  private boolean checkResult = true;

  public ChangeDatabaseStatusRequest(@NotNull final String databaseId,
                                     Status newStatus,
                                     @Nullable String closeMessage,
                                     boolean force) {
    this.databaseId = databaseId;
    this.newStatus = newStatus;
    this.closeMessage = closeMessage;
    // The force flag is kept only for CLOSED, as in the all-databases request.
    this.force = force && newStatus == Status.CLOSED;
  }

  @Override
  protected ExecuteResult<CompletableFuture<Void>> _execute(AdminClient adminClient) throws IOException {
    ObjectNode postArgs = adminClient.getObjectMapper().createObjectNode();
    postArgs.put("status", newStatus.name());
    // A close message is sent only when closing and only if it is non-empty.
    if ((newStatus == Status.CLOSED) && (! StringUtils.isEmpty(closeMessage)))
      postArgs.put("messageText", closeMessage);
    if (force)
      postArgs.put("force", true);

    return defaultSend(adminClient,
        "PATCH",
        "/fmi/admin/api/v2/databases/" + this.databaseId,
        postArgs.toString().getBytes(StandardCharsets.UTF_8),
        "Set all databases to " + newStatus + (force ? " (force)" : ""),
        jsonResult -> {
          if (checkResult) {
            // The result is true only if the listing contains this database id in an accepted
            // status. If the id is missing from the listing, the result is false.
            return completionFuture(() -> {
              Collection<Database> updatedStatus = new ListDatabasesRequest().execute(adminClient).parse();
              return updatedStatus
                  .stream()
                  .filter(db -> databaseId.equals(db.getId()))
                  .anyMatch(db -> newStatus.isExpected(db.getStatus()));
            });
          } else
            return CompletableFuture.completedFuture(null);
        }
    );
  }

  @Override
  protected void checkCode(HttpURLConnection url,
                           @Nullable final String messageString,
                           int httpResponseCode,
                           int filemakerCode,
                           JsonNode jsonNode,
                           HttpIOException processedException,
                           AdminClient apiClient) throws DataAPIException {
    // Code 1709 turns off the follow-up listing, and the future completes with null. This only
    // takes effect if checkCode runs before the result callback.
    if (filemakerCode == 1709) {
      checkResult = false;
    } else
      super.checkCode(url, messageString, httpResponseCode, filemakerCode, jsonNode, processedException, apiClient);
  }
}
