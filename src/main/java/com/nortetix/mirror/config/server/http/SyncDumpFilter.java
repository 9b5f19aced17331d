/*
 * Masks JSON password values in request bodies before the base dump filter writes them out. Text
 * outside each matched value is copied through unchanged, and the masked value keeps its original
 * length.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.infrastructure.DumpFilter;

import jakarta.servlet.http.HttpServletRequest;

public class SyncDumpFilter extends DumpFilter {

  // Replaces every character of JSON password values with 'x' before the content is dumped.
  @Override
  protected String processRequestContent(String content, HttpServletRequest request) {

    int start = 0;
    // Stays null until the first match, so content with no password key is returned as the same
    // string.
    StringBuilder sb = null;
    String prefix = "\"password\":\"";

    int mark;
    while ((mark = content.indexOf(prefix, start)) != -1) {
      if (sb == null) {
        sb = new StringBuilder(content.length() + 100);
      }
      sb.append(content, start, mark + prefix.length());
      start = mark + prefix.length();
      int end = start;
      while (end < content.length() && content.charAt(end) != '"') {
        // Steps over two characters at a backslash, so an escaped quote does not end the value.
        // For example, a\"b runs four characters and is masked as xxxx.
        end += content.charAt(end) == '\\' ? 2 : 1;
      }
      // A trailing backslash can push end one past the length, so end is clamped back to the
      // length.
      if (end > content.length()) {
        end = content.length();
      }
      int length = end - start;
      sb.append("x".repeat(Math.max(0, length)));
      start = end;
    }

    if (sb == null) {
      return content;
    }
    sb.append(content.substring(start));
    return sb.toString();
  }
}
