package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ChangeCredentialRequest extends AdminAPIRequest<FMCredentials> {

  private final FMCredentials credentials;

  public ChangeCredentialRequest(FMCredentials credentials) {
    this.credentials = credentials;
  }

  @Override
  protected ExecuteResult<FMCredentials> _execute(AdminClient client) throws IOException {
    // The credentials are serialized with the shared mapper. The reply's "/credentials" node is
    // converted back into FMCredentials.
    JsonNode json = objectMapper.valueToTree(credentials);
    String payloadString = json.toPrettyString();

    return defaultSend(client,
        "POST",
        "/fmi/admin/api/v2/server/rootadmin",
        payloadString.getBytes(StandardCharsets.UTF_8),
        "Change admin credentials",
        resultJson -> {
          return objectMapper.convertValue(resultJson.at("/credentials"), FMCredentials.class);
        }
    );
  }
}
