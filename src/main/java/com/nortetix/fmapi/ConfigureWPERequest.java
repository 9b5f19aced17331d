package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ConfigureWPERequest extends AdminAPIRequest<Void> {
  private final boolean enabled;
  private final int machineId;

  /**
   * Configure WPE at its default machine ID slot of 1.
   * @param enabled true to enable, false to disable
   */
  public ConfigureWPERequest(boolean enabled) {
    this.enabled = enabled;
    // The default slot is 1, so this matches new ConfigureWPERequest(enabled, 1).
    this.machineId = 1;
  }

  /**
   * Configure WPE at the given machine ID slot.
   * @param enabled true to enable, false to disable
   * @param machineId The machine ID slot to use.
   */
  public ConfigureWPERequest(boolean enabled, int machineId) {
    this.enabled = enabled;
    this.machineId = machineId;
  }

  @Override
  public ExecuteResult<Void> _execute(AdminClient adminClient) throws IOException {
    ObjectNode json = objectMapper.createObjectNode();
    json.put("enabled", enabled);
    // The machine id is appended to the path as given. For example, 2 gives
    // "/fmi/admin/api/v2/wpe/config/2".
    String route = "/fmi/admin/api/v2/wpe/config/" + machineId;
    HttpURLConnection connection = adminClient.openRequest(route,
        "PATCH",
        "application/json");

    DataAPIUtils.write(json.toString(), connection);
    // Reading the response code sends the request and waits for the reply.
    connection.getResponseCode();
    return new EmptyExecuteResult(connection, this, (enabled ? "Enable" : "Disable") + " WPE");
  }

}
