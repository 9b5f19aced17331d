package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.InputStreamInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused"})
public class ContainerDownloadRequest extends DataApiRequest<InputStreamInfo> {

  private final String specifier;

  public ContainerDownloadRequest(String specifier) {
    this.specifier = specifier;
  }

  @Override
  protected ExecuteResult<InputStreamInfo> _execute(@NotNull DataClient dataClient) throws IOException {
    // The specifier is opened directly as a full URL. It does not go through a dataClient route.
    HttpURLConnection urlConnection = (HttpURLConnection) (new URL(specifier)).openConnection();
    // Reading a header sends the request. The name is the raw Content-Disposition value, not a
    // parsed file name, and defaults to "untitled.dat" when the header is absent.
    final String name = Optional.ofNullable(urlConnection.getHeaderField("Content-Disposition")).orElse("untitled.dat");
    return new ExecuteResult<InputStreamInfo>(urlConnection, this, "Fetch container field") {
      @Override
      public InputStreamInfo parse() throws IOException {
        // The body stream is returned unread, so the caller owns it and must close it.
        return new InputStreamInfo(urlConnection.getInputStream(),
            name,
            urlConnection.getContentLengthLong(),
            urlConnection.getContentType(),
            -1L);
      }
    };
  }

  @NotNull
  @Override
  protected JsonNode parseToJson(ExecuteResult<InputStreamInfo> executeResult, DataClient apiClient, Integer httpResponseCode) {
    return objectMapper.createObjectNode();
  }
}
