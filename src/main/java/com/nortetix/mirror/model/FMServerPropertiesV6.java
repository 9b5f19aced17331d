/*
 * Holds the properties of a file on FileMaker Server reached over the Data API, and adds only a
 * flag that accepts the server certificate without checking it. The constructors either start
 * fresh with an optional unique id, or take over the shared SQL properties of a server or client
 * configuration from before version 6 through the superclass. As a FileMakerPropertiesV6, it
 * serves as its own server properties.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;

import java.io.IOException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Properties of a file hosted by FileMaker Server, reached over the Data API.
 */
public class FMServerPropertiesV6 extends SqlProperties implements FileMakerPropertiesV6 {
    private static final long serialVersionUID = 1L;

    /**
     * Whether the certificate of the server is accepted without checking it.
     */
    private boolean ignoreSslWarnings;

    /**
     * @param uniqueId the id that tells this spoke apart, or null
     */
    public FMServerPropertiesV6(@Nullable UUID uniqueId) {
        super(new FileMakerServerV6());
        // The id is set once the superclass is built; null is passed on as given.
        setUniqueId(uniqueId);
    }

    /**
     * Converts the properties of a configuration before version 6.
     */
    public FMServerPropertiesV6(FMServerProperties properties) {
        // The superclass takes over the shared fields of the old properties; ignoreSslWarnings
        // starts false because the old class has no such flag.
        super(new FileMakerServerV6(), properties);
    }

    /**
     * Converts the properties of FileMaker Pro/Go clients of a configuration before version 6:
     * the result describes the hosted file.
     */
    public FMServerPropertiesV6(FileMakerGoProperties properties) {
        // Only the fields shared through SqlProperties carry over, so the result describes the
        // hosted file the clients copied.
        super(new FileMakerServerV6(), properties);
    }

    @NotNull
    @Override
    public FMServerPropertiesV6 getServerProperties() {
        // Returning itself lets callers holding any FileMakerPropertiesV6 reach the server file
        // the same way.
        return this;
    }

    public boolean isIgnoreSslWarnings() {
        return ignoreSslWarnings;
    }

    public void setIgnoreSslWarnings(boolean ignoreSslWarnings) {
        this.ignoreSslWarnings = ignoreSslWarnings;
    }

    @Override
    public FMServerPropertiesV6 clone() {
        return (FMServerPropertiesV6) super.clone();
    }

    @Override
    public void writeFields(JsonGenerator gen) throws IOException {
        super.writeFields(gen);
        gen.writeBooleanField("ignoreSslWarnings", ignoreSslWarnings);
    }

    @Override
    public void readFields(JsonNode node, JsonParser parser) {
        super.readFields(node, parser);
        // A missing key keeps the current flag.
        ignoreSslWarnings = node.path("ignoreSslWarnings").asBoolean(ignoreSslWarnings);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ignoreSslWarnings == ((FMServerPropertiesV6) o).ignoreSslWarnings;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
