package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.nortetix.io.HttpIOException;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Switches every hosted database to one target status with a single PATCH. The returned future
 * completes once a later database listing shows every database in a status that the target
 * accepts.
 */
public class ChangeAllDatabasesStatusRequest extends AdminAPIRequest<CompletableFuture<Collection<Database>>> {

  static final Logger log = Logger.getLogger(ChangeAllDatabasesStatusRequest.class.getName());

  final ChangeDatabaseStatusRequest.Status newStatus;
  private final boolean force;

  @SuppressWarnings("FieldCanBeLocal")
  boolean checkResult = true;

  public ChangeAllDatabasesStatusRequest(ChangeDatabaseStatusRequest.Status newStatus, boolean force) {
    this.newStatus = newStatus;
    // The force flag is kept only for CLOSED. For any other target it is dropped, even when the
    // caller passed true.
    this.force = force && newStatus == ChangeDatabaseStatusRequest.Status.CLOSED;
  }

  @Override
  protected ExecuteResult<CompletableFuture<Collection<Database>>> _execute(AdminClient adminClient) throws IOException {
    String route = "/fmi/admin/api/v2/databases";
    HttpURLConnection connection = adminClient.openRequest(route,
        "PATCH",
        "application/json");

    ObjectNode postArgs = adminClient.getObjectMapper().createObjectNode();
    postArgs.set("status", new TextNode(newStatus.name()));
    if (force)
      postArgs.set("force", BooleanNode.TRUE);
    IOUtils.postDataToUrlConnection(postArgs.toString(), connection);
    String description = "Set all databases to " + newStatus + (force ? " (force)" : "");

    return new ExecuteResult<CompletableFuture<Collection<Database>>>(connection, this, description) {
      // Holds the polling thread so that cancel() can interrupt it. It stays null when status
      // polling is skipped.
      Thread thread = null;
      Collection<Database> updatedStatus;

      @Override
      public CompletableFuture<Collection<Database>> parse() {
        CompletableFuture<Collection<Database>> result = new CompletableFuture<Collection<Database>>() {
          @Override
          public boolean cancel(boolean mayInterruptIfRunning) {
            log.warning("CompletableFuture canceled while waiting for status change to " + newStatus
                + " on FileMaker Server " + adminClient.getServer()
                + " while waiting for status to change to "
                + Arrays.toString(newStatus.expectedStatus)
                + "\nLast status update while waiting: "
                + updatedStatus);
            // An interrupt is sent only if a poller was started and the caller allows it. When
            // checkResult is false, no thread exists.
            boolean cancelled = super.cancel(mayInterruptIfRunning);
            if (mayInterruptIfRunning && thread != null) {
              log.info("Interrupting thread " + thread);
              thread.interrupt();
            }
            return cancelled;
          }
        };

        if (checkResult) {
          thread = new Thread("Wait for database " + newStatus + " operation to complete") {
            @Override
            public void run() {
              try {
                while (!result.isDone()) {
                  // Each pass lists all databases again, with a one second pause between passes.
                  updatedStatus = new ListDatabasesRequest().execute(adminClient).parse();
                  // allMatch is true for an empty collection, so a server with no databases
                  // completes on the first pass.
                  boolean finished = updatedStatus
                      .stream()
                      .allMatch(db -> newStatus.isExpected(db.getStatus()));
                  if (finished) {
                    result.complete(updatedStatus);
                    break;
                  }

                  Optional<Database> encryptedDb = updatedStatus.stream()
                      .filter(db -> db.isEncrypted() && !db.isHasSavedDecryptKey())
                      .findAny();
                  // A database that is encrypted and has no saved key stops the wait only for
                  // OPENED. For other targets, polling continues.
                  if (encryptedDb.isPresent() && newStatus == ChangeDatabaseStatusRequest.Status.OPENED) {
                    result.completeExceptionally(new MissingEncryptionKeyException("One or more databases (first occurrence '"
                        + encryptedDb.get().getDatabaseName()
                        + "') is encrypted and has no saved key. These must be opened manually.", connection.getURL()));
                    break;
                  }

                  Thread.sleep(1000);
                }
              } catch (Throwable t) {
                result.completeExceptionally(t);
              }
            }
          };
          thread.start();
        }
        else {
          // With polling off, this returns one listing as is, without checking the statuses.
          try {
            Collection<Database> updatedStatus = new ListDatabasesRequest().execute(adminClient).parse();
            result.complete(updatedStatus);
          } catch (IOException e) {
            result.completeExceptionally(e);
          }
        }
        return result;
      }
    };
  }

  @Override
  protected void checkCode(HttpURLConnection url,
                           @Nullable final String messageString,
                           int httpResponseCode,
                           int filemakerCode,
                           JsonNode jsonNode,
                           HttpIOException processedException,
                           AdminClient apiClient) throws DataAPIException {
    // Code 1709 turns off status polling instead of being raised. parse() reads the flag, so this
    // only takes effect if checkCode runs before parse().
    if (filemakerCode == 1709) {
      checkResult = false;
    } else
      super.checkCode(url, messageString, httpResponseCode, filemakerCode, jsonNode, processedException, apiClient);
  }
}
