/*
 * Base for Data API requests that keeps an insertion-ordered map of extra arguments and copies
 * them into either the URL query or the JSON body just before sending.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class DataApiRequest<T> extends ApiRequest<T, DataClient> {
    private final Map<String, String> argumentMap = new LinkedHashMap<>();

    /**
     * A null body means query mode: entries are appended with ? before the first and & after, so
     * a=1 and b=2 on an empty builder give ?a=1&b=2. A null query puts each entry into the body as
     * a string.
     */
    protected void prepareRequest(@Nullable StringBuilder queryBuilder, @Nullable ObjectNode objectNode) throws DataAPIException {
        if (objectNode == null && queryBuilder == null) {
            throw new IllegalArgumentException("Preparing the request failed because there is no url query or json body.");
        }

        if (objectNode == null) {
            for (Map.Entry<String, String> entry : this.argumentMap.entrySet()) {
                if (queryBuilder.isEmpty()) {
                    queryBuilder.append('?');
                } else {
                    queryBuilder.append('&');
                }

                queryBuilder.append(IOUtils.urlEncoded("%s=%s", entry.getKey(), entry.getValue()));
            }
        } else if (queryBuilder == null) {
            for (Map.Entry<String, String> entry : this.argumentMap.entrySet()) {
                objectNode.put(entry.getKey(), entry.getValue());
            }
        }

    }

    @Override
    protected abstract @NotNull
    ExecuteResult<T> _execute(@NotNull DataClient dataClient) throws IOException;

    /**
     * Returns the live map, so callers add arguments by changing it.
     */
    Map<String, String> getArgumentMap() {
        return argumentMap;
    }
}
