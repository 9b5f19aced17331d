/*
 * Holds connection settings for a database on a server as mutable fields, and persists them as
 * JSON through writeFields and readFields. The type is fixed at construction, and name starts as
 * the type's name. readFields overwrites only the fields present in the node, so it patches an
 * existing instance rather than building one. cloneWith and cloneWithDatabase start from a shallow
 * clone. equals compares every field, while hashCode uses only the type class, host and database.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Properties of a database on a server: host, credentials and database name. MySQL, MS SQL Server
 * and Oracle use this class as it is, with their type; FileMaker and JDBC databases use
 * subclasses.
 */
public class SqlProperties implements DatabaseProperties, Cloneable {
    private static final long serialVersionUID = 1L;

    @NotNull
    private final IDatabaseType type;
    private String name;
    @Nullable
    private String hostname;
    @Nullable
    private String username;
    @Nullable
    private String password;
    @Nullable
    private String database;
    /**
     * The schema within the database, for databases that have schemas; null for the default.
     */
    @Nullable
    private String schema;
    private boolean ssl;
    /**
     * The port, if it is not the default port of the database type.
     */
    @Nullable
    private String portNumberOverride;
    @Nullable
    private UUID uniqueId;

    /**
     * name has no setter, so after this only readFields can change it.
     */
    public SqlProperties(@NotNull IDatabaseType type) {
        this.type = type;
        this.name = type.getName();
    }

    /**
     * Takes over the server, credentials, database and unique id of other properties, which may
     * be of another type.
     */
    protected SqlProperties(@NotNull IDatabaseType type, @NotNull SqlProperties source) {
        // Delegating to this(type) takes name from the new type rather than copying the source's
        // name.
        this(type);
        this.hostname = source.hostname;
        this.username = source.username;
        this.password = source.password;
        this.database = source.database;
        this.schema = source.schema;
        this.ssl = source.ssl;
        this.portNumberOverride = source.portNumberOverride;
        this.uniqueId = source.uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        // For example, database sales, name N and host h give "sales on N at h"; with database and
        // host both null, the result is just N.
        return (database == null ? "" : database + " on ") + name + (hostname == null ? "" : " at " + hostname);
    }

    /**
     * @throws FeedbackException if the host is not set
     */
    @Override
    public void validate() throws FeedbackException {
        // A host of only spaces counts as missing; no other field is checked here.
        if (hostname == null || hostname.trim().isEmpty()) {
            throw new FeedbackException("Enter the address of the " + name + " server.");
        }
    }

    @NotNull
    @Override
    public IDatabaseType getType() {
        return type;
    }

    @Nullable
    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    protected void setUniqueId(@Nullable UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * @return the server, port, database and schema, which identify the data.
     */
    @Nullable
    @Override
    public String getSyncStoreIdentifier() {
        // With host h, port override 3307, database d and schema s, this gives "h:3307/d/s";
        // without the port and schema, it gives "h/d".
        return hostname + (portNumberOverride == null ? "" : ":" + portNumberOverride) + "/" + database + (schema == null ? "" : "/" + schema);
    }

    @Nullable
    public String getHostname() {
        return hostname;
    }

    public void setHostname(@Nullable String hostname) {
        this.hostname = hostname;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    public void setUsername(@Nullable String username) {
        this.username = username;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public void setPassword(@Nullable String password) {
        this.password = password;
    }

    @Nullable
    public String getDatabase() {
        return database;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }

    public boolean isSsl() {
        return ssl;
    }

    @Nullable
    public String getPortNumberOverride() {
        return portNumberOverride;
    }

    /**
     * @return a copy that logs in with other credentials.
     */
    public SqlProperties cloneWith(String username, String password) {
        // super.clone copies field references, so the copy shares the same type instance, and only
        // the credentials are replaced.
        SqlProperties result = clone();
        result.username = username;
        result.password = password;
        return result;
    }

    /**
     * @return a copy for another database on the same server.
     */
    public SqlProperties cloneWithDatabase(String database) {
        SqlProperties result = clone();
        result.database = database;
        return result;
    }

    @Override
    public SqlProperties clone() {
        try {
            // The class implements Cloneable, so CloneNotSupportedException cannot occur here.
            return (SqlProperties) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void writeFields(JsonGenerator gen) throws IOException {
        // The type is written only as a class name, and readFields never reads it back; the type
        // of a read instance comes from its constructor.
        gen.writeStringField("type2ClassName", type.getClass().getName());
        gen.writeStringField("name", name);
        gen.writeStringField("hostname", hostname);
        gen.writeStringField("username", username);
        gen.writeStringField("password", password);
        gen.writeStringField("database", database);
        gen.writeStringField("schema", schema);
        gen.writeBooleanField("ssl", ssl);
        gen.writeStringField("portNumberOverride", portNumberOverride);
        // A null uniqueId is written as JSON null, which readFields turns back into null.
        gen.writeStringField("uniqueId", uniqueId == null ? null : uniqueId.toString());
    }

    @Override
    public void readFields(JsonNode node, JsonParser parser) {
        name = text(node, "name", name);
        hostname = text(node, "hostname", hostname);
        username = text(node, "username", username);
        password = text(node, "password", password);
        database = text(node, "database", database);
        schema = text(node, "schema", schema);
        // path gives a missing node for an absent key, and asBoolean on that node returns the
        // current ssl value.
        ssl = node.path("ssl").asBoolean(ssl);
        portNumberOverride = text(node, "portNumberOverride", portNumberOverride);
        String uniqueIdText = text(node, "uniqueId", uniqueId == null ? null : uniqueId.toString());
        // A uniqueId text that is not a UUID makes UUID.fromString throw IllegalArgumentException,
        // after the fields above have already been updated.
        uniqueId = uniqueIdText == null ? null : UUID.fromString(uniqueIdText);
    }

    /**
     * @return the text of the field, null for a JSON null, or the current value if the field is
     * missing.
     */
    @Nullable
    protected static String text(JsonNode node, String field, @Nullable String currentValue) {
        // has tells an absent key from an explicit null: {} keeps currentValue, while {"f":null}
        // sets the field to null.
        if (!node.has(field)) {
            return currentValue;
        }
        JsonNode value = node.get(field);
        return value.isNull() ? null : value.asText();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps a subclass instance from equalling a plain SqlProperties
        // that has the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        SqlProperties that = (SqlProperties) o;
        // Types are compared by class rather than by instance, which matches how the type is
        // written to JSON.
        return ssl == that.ssl && type.getClass() == that.type.getClass() && Objects.equals(name, that.name)
                && Objects.equals(hostname, that.hostname) && Objects.equals(username, that.username) && Objects.equals(password, that.password)
                && Objects.equals(database, that.database) && Objects.equals(schema, that.schema) && Objects.equals(portNumberOverride, that.portNumberOverride)
                && Objects.equals(uniqueId, that.uniqueId);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields that equals compares, so equal objects always hash alike;
        // setting the host or database changes the hash.
        return Objects.hash(type.getClass(), hostname, database);
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
