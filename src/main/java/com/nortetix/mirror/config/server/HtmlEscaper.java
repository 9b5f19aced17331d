/*
 * Escapes text for HTML and turns null into an empty string.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.shared.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlEscaper {

    private HtmlEscaper () { }

    @NotNull
    public static String escape (@Nullable String unescapedHtml) {
        if (unescapedHtml == null) { return ""; }
        StringBuilder html = new StringBuilder(unescapedHtml.length() + 16);
        StringUtils.escapeXMLString(unescapedHtml, html);
        // The apostrophe is then replaced with its numeric reference, so the text can also sit
        // inside single-quoted attributes.
        return html.toString().replace("'", "&#39;");
    }

}
