/*
 * Reads the error code and result text that a Data API reply gives for each of its three script
 * runs (prerequest, presort and the main script) from one JSON node, and keeps the node as the raw
 * result. A missing error key becomes 0 and a missing result key becomes null, which the result
 * getters return as an empty Optional.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * A structure for holding the three script results
 */
public class ScriptResult {
    private final String scriptResult_post;
    private final int scriptError;
    private final int scriptError_prerequest;
    private final String scriptResult_prerequest;
    private final int scriptError_presort;
    private final String scriptResult_presort;

    private final JsonNode rawResult;


    public ScriptResult(@NotNull JsonNode node) {
        rawResult = node;

        // The Data API sends the error codes as strings, such as "401"
        scriptError_prerequest = node.has("scriptError.prerequest") ? node.get("scriptError.prerequest").asInt() : 0;
        scriptResult_prerequest = node.has("scriptResult.prerequest") ? node.get("scriptResult.prerequest").asText() : null;
        scriptError_presort = node.has("scriptError.presort") ? node.get("scriptError.presort").asInt() : 0;
        scriptResult_presort = node.has("scriptResult.presort") ? node.get("scriptResult.presort").asText() : null;
        scriptError = node.has("scriptError") ? node.get("scriptError").asInt() : 0;
        scriptResult_post = node.has("scriptResult") ? node.get("scriptResult").asText() : null;

    }

    /**
     * Returns the first available script result: post, then prerequest, then presort
     */
    public Optional<String> getScriptResult() {
        // Priority is post, then prerequest, then presort: with only a presort result "a" and a
        // prerequest result "b", this returns "b". An empty string counts as present and stops the
        // search.
        return Optional.ofNullable(scriptResult_post != null ? scriptResult_post
                : scriptResult_prerequest != null ? scriptResult_prerequest : scriptResult_presort);
    }

    public Optional<String> getScriptResult_post() {
        return Optional.ofNullable(scriptResult_post);
    }

    public int getScriptError() {
        return scriptError;
    }

    public int getScriptError_prequest() {
        return scriptError_prerequest;
    }

    public Optional<String> getScriptResult_prerequest() {
        return Optional.ofNullable(scriptResult_prerequest);
    }

    public int getScriptError_presort() {
        return scriptError_presort;
    }

    public Optional<String> getScriptResult_presort() {
        return Optional.ofNullable(scriptResult_presort);
    }

    public JsonNode getRawResult() {
        return rawResult;
    }

    @Override
    public String toString() {
        // Only the main script's result and error appear here; the prerequest and presort values
        // are left out.
        return "ScriptResult{" +
                "scriptResult='" + scriptResult_post + '\'' +
                ", scriptError=" + scriptError +
                '}';
    }
}
