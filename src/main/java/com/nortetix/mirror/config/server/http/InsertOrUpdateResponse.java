/*
 * Carries the server's answer to insert and update calls, a change flag plus one OperationResponse
 * per row, and reads it from JSON through MirrorNode.parseJson.
 */
package com.nortetix.mirror.config.server.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nortetix.mirror.config.server.MirrorNode;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Objects;

/**
 * Information is returned from these endpoints used when inserting new records or updating existing records.
 */
public class InsertOrUpdateResponse {
    /**
     * 0 if the same, 1 if it's not the same.
     */
    public short didServerChange = 0;
    public List<OperationResponse> rows;
    /**
     * The JSON reader needs this no-argument constructor to create an instance before it fills the
     * fields.
     */
    public InsertOrUpdateResponse() {}

    public static InsertOrUpdateResponse fromJson(Reader json) throws IOException {
        return MirrorNode.parseJson(json, new TypeReference<InsertOrUpdateResponse>(){});
    }

    public void setDidServerChange(short didServerChange) {
        this.didServerChange = didServerChange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InsertOrUpdateResponse that = (InsertOrUpdateResponse) o;
        // Equal when both the flag and the rows match element by element; hashCode uses the same
        // two fields, so equal responses share a hash.
        return didServerChange == that.didServerChange && Objects.equals(rows, that.rows);
    }

    @Override
    public int hashCode() {
        return Objects.hash(didServerChange, rows);
    }
}
