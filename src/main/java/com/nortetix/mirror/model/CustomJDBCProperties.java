/*
 * Holds the driver class name and JDBC URL of a database reached through a configured JDBC driver,
 * on top of the shared SQL properties. Validation requires only a non-blank URL, and that URL also
 * serves as the sync store identifier. writeFields and readFields each handle the superclass first
 * and then the two own fields, so keys stay in step between writing and reading. A field whose key
 * is absent from the JSON keeps its value.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.dbtypes.CustomJDBC;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Properties of a database reached through a JDBC driver named by the configuration.
 */
public class CustomJDBCProperties extends SqlProperties {
    private static final long serialVersionUID = 1L;

    @Nullable
    private String driverClassName;
    @Nullable
    private String jdbcUrl;

    /**
     * The no-argument form ties the properties to the CustomJDBC type.
     */
    public CustomJDBCProperties() {
        super(new CustomJDBC());
    }

    /**
     * For database types that are reached through their own JDBC driver.
     */
    protected CustomJDBCProperties(@NotNull IDatabaseType type) {
        super(type);
    }

    @Nullable
    public String getDriverClassName() {
        return driverClassName;
    }

    /**
     * @return the JDBC URL of the database.
     */
    @Nullable
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    /**
     * @throws FeedbackException if the JDBC URL is not set
     */
    @Override
    public void validate() throws FeedbackException {
        // A URL of only spaces counts as missing: "   " trims to empty and fails.
        if (jdbcUrl == null || jdbcUrl.trim().isEmpty()) {
            throw new FeedbackException("Enter the JDBC URL of the " + getName() + " database.");
        }
    }

    /**
     * @return the JDBC URL, which identifies the data.
     */
    @Nullable
    @Override
    public String getSyncStoreIdentifier() {
        // Two configurations with the same URL get the same identifier, so their syncs exclude
        // each other.
        return jdbcUrl;
    }

    @Override
    public void writeFields(JsonGenerator gen) throws IOException {
        super.writeFields(gen);
        gen.writeStringField("driverClassName", driverClassName);
        gen.writeStringField("jdbcUrl", jdbcUrl);
    }

    @Override
    public void readFields(JsonNode node, JsonParser parser) {
        super.readFields(node, parser);
        // The current value is passed as the fallback, so a node without the key leaves the field
        // as it was.
        driverClassName = text(node, "driverClassName", driverClassName);
        jdbcUrl = text(node, "jdbcUrl", jdbcUrl);
    }

    @Override
    public boolean equals(Object o) {
        // The casts run only after super.equals returned true, because && stops at the first
        // false.
        return super.equals(o) && Objects.equals(driverClassName, ((CustomJDBCProperties) o).driverClassName)
                && Objects.equals(jdbcUrl, ((CustomJDBCProperties) o).jdbcUrl);
    }

    @Override
    public int hashCode() {
        // Only the superclass part is hashed; objects equal here are equal in that part too, so
        // their hashes still match.
        return super.hashCode();
    }
}
