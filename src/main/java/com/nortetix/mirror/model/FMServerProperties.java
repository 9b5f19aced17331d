/*
 * Holds the FileMaker Server settings of configurations before version 6: whether the file is
 * reached over JDBC, and the internal server address used for it. It writes the superclass fields
 * first and reads them back in the same order, keeping current values for absent keys.
 * FMServerPropertiesV6 takes an instance of this class to convert it.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Properties of a FileMaker Server file in configurations before version 6, which reached the
 * server over JDBC or XML. They are converted to {@link FMServerPropertiesV6} when such a
 * configuration is edited.
 */
public class FMServerProperties extends SqlProperties {
    private static final long serialVersionUID = 1L;

    private boolean jdbc;
    /**
     * The address of the database server as seen from the sync server, for JDBC.
     */
    @Nullable
    private String dbServerInternalIp;

    public FMServerProperties() {
        super(new FileMakerServer());
    }

    /**
     * @return whether the file is reached over JDBC rather than XML.
     */
    public boolean isJdbc() {
        return jdbc;
    }

    @Nullable
    public String getDbServerInternalIp() {
        return dbServerInternalIp;
    }

    @Override
    public void writeFields(JsonGenerator gen) throws IOException {
        super.writeFields(gen);
        gen.writeBooleanField("jdbc", jdbc);
        gen.writeStringField("dbServerInternalIp", dbServerInternalIp);
    }

    @Override
    public void readFields(JsonNode node, JsonParser parser) {
        super.readFields(node, parser);
        // asBoolean with the current value as its default keeps the field when the key is missing.
        jdbc = node.path("jdbc").asBoolean(jdbc);
        dbServerInternalIp = text(node, "dbServerInternalIp", dbServerInternalIp);
    }

    @Override
    public boolean equals(Object o) {
        // The casts run only once super.equals has returned true.
        return super.equals(o) && jdbc == ((FMServerProperties) o).jdbc && Objects.equals(dbServerInternalIp, ((FMServerProperties) o).dbServerInternalIp);
    }

    @Override
    public int hashCode() {
        // Hashes only the superclass part, which equal objects share.
        return super.hashCode();
    }
}
