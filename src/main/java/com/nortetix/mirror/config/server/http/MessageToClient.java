package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.Node;
import com.nortetix.sync.Operation;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageToClient {

  private static final Logger log = Logger.getLogger(MessageToClient.class.getName());
  @Nullable
  private static final String CONTEXT_NAME = AppSettings.getSharedInstance().getProperty("contextName");
  private static final String UNICODE_ZERO = "\u0000";
  private static final char PILCROW = '\u00B6';
  @Nullable
  private final Node node;
  private final float clientVersion;
  final Map<String, Object> values = new LinkedHashMap<>();
  private final EscapeMode escapeMode;
  private final NumberFormat numberFormat;
  final @Nullable String command;
  private final @Nullable Operation operation;
  private Integer maxInputLogSize = null;
  private String additionalContent;
  private Integer operationsCount;
  private boolean finalMessage;
  private @Nullable String syncSessionId;
  private @Nullable String tableName;
  private String delim = "";

  public MessageToClient(@NotNull String command, @Nullable String syncSessionId, @Nullable String tableName, @Nullable Node whichNode, float clientVersion) {
    this.command = command;
    escapeMode = EscapeMode.minimal;
    this.syncSessionId = syncSessionId;
    this.tableName = tableName;
    numberFormat = new DecimalFormat("#.#");
    numberFormat.setGroupingUsed(false);
    operation = null;
    this.node = whichNode;
    this.clientVersion = clientVersion;
  }

  public MessageToClient(EscapeMode escapeMode, NumberFormat numberFormat, @Nullable Operation op, float clientVersion) {
    command = null;
    this.escapeMode = escapeMode;
    this.numberFormat = numberFormat;
    operation = op;
    node = null;
    this.clientVersion = clientVersion;
  }

  public void setMaxInputLogSize(Integer size) {
    maxInputLogSize = size;
  }

  public Integer getMaxInputLogSize() {
    return maxInputLogSize;
  }

  public void makeIdempotent() {
    log.warning("This should convert inserts to updates; not implemented yet");
  }

  public void setAdditionalContent(String additionalContent) {
    this.additionalContent = additionalContent;
    set("$additionalContentLength", additionalContent.length(), false, false);
  }

  public Optional<Integer> getOperationsCount() {
    return Optional.ofNullable(operationsCount);
  }

  public void setOperationsCount(int operationsCount) {
    this.operationsCount = operationsCount;
  }

  public boolean isFinalMessage() {
    return finalMessage;
  }

  public void setFinalMessage(boolean finalMessage) {
    this.finalMessage = finalMessage;
  }

  public void appendTo(Writer writer) throws IOException {
    writer.write("Let([");
    // The hub value is always written first, ahead of all other pairs.
    Object hubValue = values.get("$$hub");
    if (hubValue != null) {
      _appendKeyValuePair(writer, "$$hub", hubValue);
    }
    if (command != null) {
      _appendKeyValuePair(writer, "$command", command);
    }
    if (this.tableName != null) {
      _appendKeyValuePair(writer, "$table", this.tableName);
    }
    if (syncSessionId != null) {
      _appendKeyValuePair(writer, "$sessionId", syncSessionId);
    }
    for (Map.Entry<String, Object> entry : this.values.entrySet()) {
      String key = entry.getKey();
      if (key.equals("$$hub")) {
        continue;
      }
      Object value = entry.getValue();
      _appendKeyValuePair(writer, key, value);
    }
    writer.write("];True)");
    if (StringUtils.nonEmpty(additionalContent)) {
      writer.write("\n" + additionalContent);
    }
    delim = "";
  }

  public @NotNull String getCommand() {
    return Objects.requireNonNull(command);
  }

  public @Nullable Node getNode() {
    return Optional.ofNullable(node).or(() -> Optional.ofNullable(operation).map(op -> op.getTargetNode().getNode())).orElse(null);
  }

  private void _appendKeyValuePair(Writer writer, String key, Object value) throws IOException {
    if (!key.startsWith("$")) {
      throw new IllegalArgumentException("keys should start with '$'");
    }
    writer.write(delim);
    delim = ";";
    StringBuilder sb = new StringBuilder();
    if (value instanceof URL[] urls && CONTEXT_NAME != null) {
      StringBuilder hosts = new StringBuilder(urls.length * 50);
      String delim = "";
      for (URL url : urls) {
        String urlString = url.toExternalForm();
        // the path of the URL doesn't include the query part
        String hostPortion = urlString.substring(0, urlString.indexOf(url.getPath()));
        hosts.append(delim).append(hostPortion).append('/').append(CONTEXT_NAME).append('/');
        delim = "\r";
      }
      int markIndex = key.indexOf('[');
      String keyPrefix, keySuffix;
      if (markIndex == -1) {
        keyPrefix = key;
        keySuffix = "";
      } else {
        keyPrefix = key.substring(0, markIndex);
        keySuffix = key.substring(markIndex);
      }
      String pathPortion = cookUrl(cookText(urls[0].getPath().substring(CONTEXT_NAME.length() + 2)));
      sb.append(keyPrefix + keySuffix + "=\"container_url\";");
      sb.append(keyPrefix + "_h" + keySuffix + "=\"" + cookText(hosts.toString()) + "\";");
      sb.append(keyPrefix + "_p" + keySuffix + "=\"" + pathPortion + "\"");
    } else {
      sb.append(key);
      sb.append("=");
      sb.append(valueToString(value));
    }
    if (sb.length() > 100_000) {
      log.warning("Very large value being embedded into MessageToClient for key: " + key + "; length: " + sb.length() + ". This could cause a hang or very slow sync.");
    }
    writer.write(sb.toString());
  }

  public String valueToString(Object value) {
    String s;
    if (value == null) {
      s = "\"\"";
    } else if (value.equals(Boolean.TRUE)) {
      // booleans are written as the numbers 1 and 0
      s = "1";
    } else if (value.equals(Boolean.FALSE)) {
      s = "0";
    } else if (value instanceof Number) {
      if ((value instanceof Double) && value.equals(Double.NaN)) {
        s = "\"?\""; // represents unknown
      } else if ((value instanceof Integer) || (value instanceof Long)) {
        s = String.valueOf(value);
      } else {
        s = numberFormat.format(value);
      }
    } else {
      String escapedText = value.toString();
      escapedText = cookText(escapedText);
      s = "\"" + escapedText + "\"";
    }
    return s;
  }

  /**
   * Values going back to the client from the server may have URLs with spaces or plus signs in them. Here we fix those so they work when back on the client side (in embedded FileMaker code).
   */
  private String cookUrl(String escapedUrl) {
    return escapedUrl.replace("+", "%2B").replace("\u202f", "%20");
  }

  @SuppressWarnings("SameParameterValue")
  private String cookText(String escapedText) {
    if (escapeMode == EscapeMode.full) {
      escapedText = escapedText
        .replace("\\", "\\\\") // has to go first so that escapes we explicitly add later aren't double escaped
        .replace("\"", "\\\"")
        .replace('\u2028', PILCROW)
        .replace('\u2029', PILCROW)
        .replace("\u201c", "\\\u201c")
        .replace("\u201d", "\\\u201d")
        .replace("\u201e", "\\\u201e")
        .replace("\u201f", "\\\u201f") // 4 quotation mark lookalike Unicode characters
        .replace(PILCROW + "", "\\" + PILCROW) // escape real one so we don't confuse it with our fake one
        .replace("\r\n", "\r")
        .replace('\n', PILCROW)
        .replace('\r', PILCROW)
        .replace(UNICODE_ZERO, "");
    } else if (escapeMode == EscapeMode.minimal) {
      escapedText = escapedText
        .replace("\\", "\\\\") // has to go first so that escapes we explicitly add later aren't double escaped
        .replace("\"", "\\\"")
        .replace("\r\n", "\r")
        .replace('\n', PILCROW)
        .replace('\r', PILCROW);
    }
    return escapedText;
  }

  public MessageToClient set(String key, Object value, boolean escapeJsonKey, boolean escapeJsonValue) {
    if (!key.startsWith("$")) {
      throw new IllegalArgumentException("keys should start with '$'");
    }
    Object stringValue = (escapeJsonValue && (value instanceof String)) ? FileMakerDatabaseV6.toFileMakerJson((String) value) : value;
    values.put(escapeJsonKey ? FileMakerDatabaseV6.toFileMakerJson(key) : key, stringValue);
    return this;
  }

  public @Nullable String getTableName() {
    return tableName;
  }

  public @Nullable Operation getOperation() {
    return operation;
  }

  public boolean isSafeToResend() {
    return true;
  }

  @Override
  public String toString() {
    return "MessageToClient{" +
      "command='" + command + "'" +
      ", tableName='" + tableName + "'" +
      ", values.size=" + values.size() +
      ", syncSessionId=" + syncSessionId +
      "}";
  }

  public enum EscapeMode {
    none,
    minimal,
    full
  }
}
