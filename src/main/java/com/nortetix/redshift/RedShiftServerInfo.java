/*
 * Supplies the RedShift database for a server configuration by casting the stored properties to
 * RedShiftProperties, so they must be of that type.
 */
package com.nortetix.redshift;

import com.nortetix.mirror.config.server.CustomJDBCServerInfo;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.model.CustomJDBCProperties;

public class RedShiftServerInfo extends CustomJDBCServerInfo {
  public RedShiftServerInfo(CustomJDBCProperties properties) {
    super(properties);
  }

  @Override
  public MirrorSyncDatabase createDatabase() {
    return new RedShiftDatabase((RedShiftProperties)getProperties());
  }
}
