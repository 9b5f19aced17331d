package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ConfigureServerRoleRequest extends AdminAPIRequest<Void> {
  /**
   * The server receives the display name, not the constant name. toString() returns it, and
   * _execute sends toString().
   */
  public enum ServerRole {
    NONE("None"),
    PRIMARY("Primary"),
    STANDBY("Standby"),
    STANDBY_SNAPSHOT("Standby Snapshot");

    private final String displayName;

    ServerRole(String displayName) {
      this.displayName = displayName;
    }

    @Override
    public String toString() {
      return displayName;
    }
  }

  private final ServerRole serverRole;

  public ConfigureServerRoleRequest(ServerRole serverRole) {
    this.serverRole = serverRole;
  }

  @Override
  protected ExecuteResult<Void> _execute(AdminClient adminClient) throws IOException {
    ObjectNode json = objectMapper.createObjectNode();
    // For example, STANDBY_SNAPSHOT is sent as "Standby Snapshot". Renaming a constant leaves the
    // payload as it is.
    json.put("serverRole", serverRole.toString());
    String route = "/fmi/admin/api/v2/standby/serverrole";
    HttpURLConnection connection = adminClient.openRequest(route,
        "PATCH",
        "application/json");

    DataAPIUtils.write(json.toString(), connection);
    connection.getResponseCode();
    return new EmptyExecuteResult(connection, this, "Set server role to " + serverRole);
  }
}
