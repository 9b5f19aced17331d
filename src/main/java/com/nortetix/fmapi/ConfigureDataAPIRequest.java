package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ConfigureDataAPIRequest extends AdminAPIRequest<Void> {
  private final boolean enabled;

  public ConfigureDataAPIRequest(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public ExecuteResult<Void> _execute(AdminClient adminClient) throws IOException {
    ObjectNode json = objectMapper.createObjectNode();
    json.put("enabled", enabled);
    String route = "/fmi/admin/api/v2/fmdapi/config";
    HttpURLConnection connection = adminClient.openRequest(route,
        "PATCH",
        "application/json");
    // The body has to be written before the response is read, because reading the response ends
    // the request.
    DataAPIUtils.write(json.toString(), connection);
    // Reading the response code sends the request and waits for the server's reply before the
    // result is built.
    connection.getResponseCode();
    return new EmptyExecuteResult(connection, this, (enabled ? "Enable" : "Disable") + " Data API");
  }

}
