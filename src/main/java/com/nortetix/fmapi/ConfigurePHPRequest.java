package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ConfigurePHPRequest extends AdminAPIRequest<Void> {
  /**
   * This is boxed from the constructor's boolean, so it is never null here.
   */
  Boolean enabled;

  /**
   * @param enabled true to enable, false to disable
   */
  public ConfigurePHPRequest(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public ExecuteResult<Void> _execute(AdminClient adminClient) throws IOException {
    ObjectNode json = objectMapper.createObjectNode();
    json.put("enabled", enabled);
    String route = "/fmi/admin/api/v2/php/config";
    HttpURLConnection connection = adminClient.openRequest(route,
        "PATCH",
        "application/json");

    // The body is written first, because getResponseCode() below sends the request and reads the
    // reply.
    DataAPIUtils.write(json.toString(), connection);
    connection.getResponseCode();
    return new EmptyExecuteResult(connection, this, (enabled ? "Enable" : "Disable") + " PHP");
  }

}
