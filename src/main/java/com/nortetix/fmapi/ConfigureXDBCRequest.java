package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ConfigureXDBCRequest extends AdminAPIRequest<XDBCSettings> {

  private final boolean enabled;

  public ConfigureXDBCRequest(boolean enabled) {
    this.enabled = enabled;
  }


  @Override
  protected ExecuteResult<XDBCSettings> _execute(AdminClient client) throws IOException {
    ObjectNode body = objectMapper.createObjectNode();
    body.put("enabled", enabled);

    return defaultSend(client,
        "PATCH",
        "/fmi/admin/api/v2/xdbc/config",
        body.toString().getBytes(StandardCharsets.UTF_8),
        "Configure XDBC settings",
        resultJson -> {
          // The whole reply is converted into XDBCSettings, not a sub-node as the credentials
          // request does.
          return objectMapper.convertValue(resultJson, XDBCSettings.class);
        }
    );
  }
}
