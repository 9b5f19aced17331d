/*
 * Connects the sync to a Redshift database. It behaves as an SQL database and adds what its nodes
 * need to stage batches in S3: the bucket name and a request signer. The server info and signer
 * are built once in the constructor from the properties as they are then. Each node made by
 * _createConnectedNode gets this database so it can reach them. Trigger-kept timestamps are
 * refused, and timestamps are treated as having no time zone.
 */
package com.nortetix.redshift;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.mirror.config.server.MirrorSyncSqlDatabase;
import com.nortetix.mirror.config.server.SqlServerInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Node;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * A Redshift database, reached over JDBC like a custom JDBC database. Its nodes load batches of
 * records by staging them in the S3 bucket of the properties, signed with their AWS key, and
 * running COPY.
 */
public class RedShiftDatabase extends MirrorSyncSqlDatabase {
  private final RedShiftServerInfo serverInfo;
  private final Signer signer;

  public RedShiftDatabase(RedShiftProperties properties) {
    super(properties);
    this.serverInfo = new RedShiftServerInfo(properties);
    // The key, secret and region code are read here once, and the signer holds those values, so
    // later changes to the properties do not reach it.
    this.signer = new Signer(properties.getAwsAccessKey(), properties.getAwsSecretKey(), Region.getRegionByCode(properties.getAwsRegionCode()));
  }

  @Override
  public RedShiftProperties getProperties() {
    return (RedShiftProperties) super.getProperties();
  }

  @Override
  public SqlServerInfo getServerInfo() {
    return serverInfo;
  }

  /**
   * @return the signer of the S3 requests that stage batches for COPY.
   */
  public Signer getSigner() {
    return signer;
  }

  public String getBucketName() {
    return getProperties().getBucketName();
  }

  /**
   * Redshift's TIMESTAMP columns carry no time zone.
   */
  @Override
  public boolean isTimeZoneAware() {
    return false;
  }

  @Override
  public void createTimestamp(String tableName, String columnName, boolean modification) {
    // Always throws, with a message naming the table and column so the user can add the column and
    // set it on each change.
    throw new UnsupportedOperationException("Redshift has no triggers, so it cannot keep a timestamp up to date; add column '" + columnName + "' to table '" + tableName + "' and set it when records change.");
  }

  @Override
  protected Node _createConnectedNode(@NotNull MirrorConfig mainConfig, @NotNull TableConfig tableConfig) throws SQLException {
    return new RedShiftNode(mainConfig, tableConfig, this);
  }
}
