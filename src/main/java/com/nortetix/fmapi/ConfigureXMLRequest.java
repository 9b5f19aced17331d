package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ConfigureXMLRequest extends AdminAPIRequest<Void> {
  private final Boolean enabled;

  /**
   * @param enabled true to enable, false to disable
   */
  public ConfigureXMLRequest(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  protected ExecuteResult<Void> _execute(final AdminClient adminClient) throws IOException {
    ObjectNode json = objectMapper.createObjectNode();
    json.put("enabled", enabled);
    HttpURLConnection connection;
    // An IOException anywhere in this block sends the same body again on the v1 route. This covers
    // opening the connection, writing the body and reading the reply. An IOException from the v1
    // attempt is passed to the caller.
    try {
      String route = "/fmi/admin/api/v2/xml/config";
      connection = adminClient.openRequest(route,
          "PATCH",
          "application/json");
      DataAPIUtils.write(json.toString(), connection);
      connection.getResponseCode();
    } catch (IOException e) {
      // Fall back to the v1 admin API route
      String route = "/fmi/admin/api/v1/xml/config";
      connection = adminClient.openRequest(route,
          "PATCH",
          "application/json");
      DataAPIUtils.write(json.toString(), connection);
      connection.getResponseCode();
    }
    return new EmptyExecuteResult(connection, this, (enabled ? "Enable" : "Disable") + " XML");
  }

}
