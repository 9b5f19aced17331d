/*
 * Writes mirrored records into a RedShift table. For UUID-keyed tables without a writeback column,
 * insert and update batches bypass the inherited row-by-row path. In that case writeBatch streams
 * the records into a gzipped CSV temp file, uploads it to the configured S3 bucket, runs a COPY
 * that names that object, and then reports one result per record through the callback. Updates are
 * done as a batch delete followed by that same COPY, on the write connection with autocommit
 * switched off. All other tables and operations go through MirrorNode.
 */
package com.nortetix.redshift;

import au.com.bytecode.opencsv.CSVWriter;

import com.nortetix.aws.Signer;
import com.nortetix.aws.s3.DeleteObjectRequest;
import com.nortetix.aws.s3.PutObjectRequest;
import com.nortetix.aws.s3.StorageClass;
import com.nortetix.core.AppSettings;
import com.nortetix.data.BasicTypeConverter;
import com.nortetix.database.JDBCUtils;
import com.nortetix.mirror.config.server.MirrorNode;
import com.nortetix.mirror.config.server.SqlSyncHelper;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyValue;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.DebugTimer;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;
import com.nortetix.sync.WritebackMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Mirror node for RedShift. When the table is UUID-keyed and has no writeback column, batches are loaded in bulk by
 * writing a gzipped CSV, staging it in S3 and running COPY, instead of going through row-by-row
 * SQL.
 */
public class RedShiftNode extends MirrorNode<RedShiftDatabase, RedShiftProperties> {
  private static final Logger log = Logger.getLogger(RedShiftNode.class.getName());

  /**
   * Minimum batch size for the COPY path; at 1 any non-empty batch qualifies, while an empty list
   * falls through to the inherited code.
   */
  private static final int COPY_BATCH_THRESHOLD = 1;

  /**
   * Running count of records handed to insert and delete; updates are not added to it.
   */
  private int writeCount = 0;

  public RedShiftNode(MirrorConfig mainConfig, TableConfig tableConfig, @NotNull RedShiftDatabase customJDBCDatabase) throws SQLException {
    super(mainConfig, tableConfig, customJDBCDatabase);
  }

  @Override
  public int getMaxBatchInsertSize() {
    return 100000;
  }

  @Override
  public void insert(@NotNull  List<WriteOperation> inserts, @NotNull  OperationCallback callback, boolean skipWritebackValue) throws AbortException {
    // Tables with a writeback column stay on the inherited path, because the COPY path reports
    // insert results itself with no writeback value.
    if (isUUID() && getTableConfig().getWriteback() == null && inserts.size() >= COPY_BATCH_THRESHOLD) {
      writeBatch(inserts, callback, com.nortetix.sync.OperationType.insert, skipWritebackValue, WritebackMode.setAllButWriteback);
    } else {
      super.insert(inserts, callback, skipWritebackValue);
    }
    // Counted after either path returns; an AbortException thrown by either path skips the
    // increment.
    writeCount += inserts.size();
  }

  /**
   * Precondition: every write's record data is an Object[] aligned with
   * getDataColumnsInSyncOrder(), and its source node id holds the key, either one value or two
   * joined by '~'. The S3 object name is random per call, so concurrent batches to the same bucket
   * do not collide.
   */
  private void writeBatch(List<WriteOperation> writes, OperationCallback callback, com.nortetix.sync.OperationType operationType, boolean skipWritebackValue, WritebackMode writebackMode) throws AbortException {
    final String uploadFilename = UUID.randomUUID() + ".gz";
    try {
      DebugTimer dt = new DebugTimer("Writing " + writes.size() + " records to temp file");
      final File tempFile = File.createTempFile("RedShiftCopy", ".gz", AppSettings.getSharedInstance().getTempDir());
      Signer signer = getDatabase().getSigner();
      final String bucketName = getDatabase().getBucketName();
      try {
        FileOutputStream tempFileStreamOut = new FileOutputStream(tempFile)
            ;
        // A 1 MB buffer with the fastest deflate level trades file size for CPU time on large
        // batches.
        GZIPOutputStream gzipOut = new GZIPOutputStream(tempFileStreamOut, 1024 * 1024) {
          { this.def.setLevel(Deflater.BEST_SPEED); } // this works around GZIPOutputStream not supporting setting the compression level
        };
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(gzipOut, StandardCharsets.UTF_8);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter, 8 * 1024);
        CSVWriter writer = new CSVWriter(bufferedWriter);
        try {
          ColumnInfo[] dataColumnsArray = getDataColumnsInSyncOrder().toArray(new ColumnInfo[0]);
          final String tableName = getName();
          for (WriteOperation write : writes) {
            final SyncObject syncObject = write.getRecord();
            final Object[] dataArray = (Object[])syncObject.getData();
            final String pkString = write.getSourceNodeId();
            String[] stringArray;
            int offset;
            // Each CSV row puts the key columns first and the data columns after them, which
            // matches the column list built for the COPY command below.
            if (getTableConfig().getPrimaryKeys().size() == 1) {
              stringArray = new String[dataArray.length + 1];
              stringArray[0] = pkString;
              offset = 1;
            } else {
              // Composite key: an id of "a~b" gives the row ["a", "b", data...]; only the first
              // two parts are used.
              String[] pkParts = pkString.split("~");
              stringArray = new String[dataArray.length + 2];
              stringArray[0] = pkParts[0];
              stringArray[1] = pkParts[1];
              offset = 2;
            }
            for (int n = 0; n < dataArray.length; n++) {
              Object columnValue = dataArray[n];
              // Foreign keys are translated to the value they hold in this mirror before being
              // converted to the column's declared type and rendered as text.
              if (columnValue instanceof ForeignKeyValue) {
                columnValue = ((ForeignKeyValue)columnValue).translateTo(getMirrorConfig(), write).lookupValue;
              }
              Object objectValue = (dataColumnsArray[n].convertExternalValueToStatedDataType(columnValue, tableName));
              String stringValue = BasicTypeConverter.convertObjectToString(objectValue, true);
              stringArray[n + offset] = stringValue;
            }
            writer.writeNext(stringArray);
          }
        } finally {
          // Closing the CSV writer flushes and finishes the gzip stream, so the file length logged
          // next and the uploaded file are complete.
          writer.close();
        }
        dt.markTime("Upload temp file to S3; file size is " + tempFile.length() + " bytes; uploadFilename: "+ uploadFilename);
        new PutObjectRequest(signer, true, bucketName, uploadFilename, tempFile, null).setStorageClass(StorageClass.Standard).call();
        dt.markTime("Issue COPY command");
        try (Statement statement = getDatabase().getWriteConnection().createStatement()) {
          String secretKey = getDatabase().getProperties().getAwsSecretKey();
          String credentials = "aws_access_key_id=" + signer.getAccessKey() + ";" + "aws_secret_access_key=" + secretKey;
          String options = "CSV GZIP TRUNCATECOLUMNS";
          StringBuilder columnNames = new StringBuilder();
          String delim = "";
          // Quoted column list in the same order as each CSV row: primary keys first, then data
          // columns.
          for(ColumnInfo pk : getTableConfig().getPrimaryKeys()) {
            columnNames.append(delim).append('"').append(pk.getName()).append('"');
            delim = ",";
          }
          boolean includesPk = false;
          for(ColumnInfo columnInfo : getDataColumnsInSyncOrder()) {
            columnNames.append(delim).append('"').append(columnInfo.getName()).append('"');
            if (getTableConfig().getPrimaryKeys().contains(columnInfo)) includesPk = true;
          }

          // If a key column is also a data column, EXPLICIT_IDS tells COPY to load the supplied
          // values into identity columns instead of generating them.
          if (includesPk) {
            options += " EXPLICIT_IDS";
          }
          final String quotedTableSqlName = JDBCUtils.quoteIdentifier(quoteString, getDatabase().getProperties().getSchema(), getTableConfig().getTableName(), null);
          String copyCommand = "COPY " + quotedTableSqlName + " (" +
              columnNames + ") FROM 's3://"  + bucketName + "/" + uploadFilename + "' CREDENTIALS '<credentialsMasked>' " + options;
          // The command is logged with a placeholder, and the access key pair is substituted only
          // afterwards, so the log line carries no secret key.
          log.info("Inserting batch of " + writes.size() + " records to RedShift: "+ copyCommand);
          copyCommand = copyCommand.replace("<credentialsMasked>", credentials);
          statement.executeUpdate(copyCommand);
          // Inside a caller's transaction, commit before reporting results so callbacks never
          // report records that are later rolled back.
          if (!statement.getConnection().getAutoCommit()) {
            statement.getConnection().commit();
          }
          dt.markTime("Run callbacks");
          // One timestamp is shared by every insert result in the batch. The etag is derived from
          // each write's data and the modstamp column, so it can be produced without reading the
          // rows back.
          final long creationTimestamp = System.currentTimeMillis();
          final int modstampDataColumn = getSqlSyncHelper().getModstampDataColumn();
          for (WriteOperation write : writes) {
            String etag = SqlSyncHelper.etagForDataObject((Object[])write.getData(), modstampDataColumn);
            WriteResult result;
            if (operationType == com.nortetix.sync.OperationType.insert) {
              result = new InsertResult(write, write.getSourceNodeId(), etag, -1, null, -1, creationTimestamp, true, null);
            } else {
              result = new UpdateResult(write, etag, -1, null, true, null);
            }
            callback.operationDidExecute(result);
          }
        }
        catch(SQLException e) {
          // A failing COPY or commit aborts the whole batch before any callback is run.
          throw new AbortException("RedShift COPY operation failed: " + e.getMessage(), false, e);
        }
      } finally {
        // Cleanup runs whether or not the upload and COPY succeeded. It runs on a separate thread
        // so the caller does not wait on the S3 delete, and failures there are only logged.
        dt.markTime("Deleting temp files and CSV file from S3");
        new Thread("Delete S3 temp file") {
          @Override
          public void run() {
            if (!tempFile.delete()) {
              log.warning("RedShift CSV temp file could not be deleted: " + tempFile.getAbsolutePath());
            }
            try {
              new DeleteObjectRequest(signer, false, bucketName, uploadFilename).call();
            } catch(Exception e) {
              log.log(Level.WARNING, "Failed to delete temp CSV file on S3: " + uploadFilename, e);
            }
          }
        }.start();
        dt.stop();
      }
    } catch (IOException e) {
      // I/O errors while writing the temp file or uploading it abort the batch the same way as a
      // failed COPY.
      throw new AbortException(e.getMessage(), false, e);
    }

  }

  @Override
  public void update(@NotNull List<WriteOperation> updates, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException {
    if (isUUID() && updates.size() >= COPY_BATCH_THRESHOLD && getTableConfig().getWriteback() == null) {
      // RedShift doesn't offer an "upsert" function, so to perform updates we delete the old records and insert the new ones.
      // To do this safely, we wrap the batch deletion and the batch insertion inside a single transaction, which is rolled back if anything fails.
      List<String> nodeIds = new ArrayList<>(updates.size());
      for (WriteOperation update : updates) {
        nodeIds.add(update.getTargetNodeId());
      }
      Connection conn = getDatabase().getWriteConnection();
      try {
        // With autocommit off, writeBatch sees a manual-commit connection and commits after its
        // COPY, before reporting results.
        conn.setAutoCommit(false);
        try {
          getSqlSyncHelper().deleteBatch(nodeIds, "Deleting " + updates.size() + " records in " + getName() + " in order to re-insert them as updates", 1000);
          writeBatch(updates, callback, com.nortetix.sync.OperationType.update, false, writebackMode);
          conn.commit();
        } finally {
          // The finally always rolls back and restores autocommit, whether the batch succeeded or
          // threw, so later callers get the connection back in its default mode.
          conn.rollback();
          conn.setAutoCommit(true);
        }
      }
      catch(SQLException e) {
        // Only SQL errors are caught here, and each update gets a failed result instead of an
        // abort so the whole batch can be retried. An AbortException from writeBatch propagates to
        // the caller.
        log.log(Level.SEVERE, "Attempting to update a batch of " + updates.size() + " records failed; will mark them all as failing to retry next time.", e);
        for (WriteOperation update : updates) {
          callback.operationDidExecute(new UpdateResult(update, new DidNotWriteRecordException(e.getMessage(), true, e.getErrorCode(), e)));
        }
      }
    } else {
      super.update(updates, writebackMode, callback);
    }
  }

  @Override
  public int getMaxBatchUpdateSize() {
    return 10000; // lower than inserts because each update is a delete and an insert
  }

  @Override
  public void delete(@NotNull List<DeleteOperation> deletions, @NotNull OperationCallback callback) throws AbortException {
    // Deletions always use the inherited path; only the counter is added here.
    super.delete(deletions, callback);
    writeCount += deletions.size();
  }

  @Override
  public void deleteAll() throws AbortException {
    super.deleteAll();
  }

  @Override
  public void close() throws IOException {
    super.close();
  }
}
