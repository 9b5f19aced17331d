/*
 * Defines the connection properties that every hub or spoke database supplies: display name and
 * description, validation, its type, an optional unique id and a store identifier. Persistence is
 * split between writeFields and readFields, which must mirror each other key for key. readFields
 * fills an object that the type has already created, so values absent from the JSON survive.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How to reach the database of a hub or spoke. In JSON, the properties are an object whose
 * "type2ClassName" names the class of the {@link IDatabaseType}; that type creates the properties
 * object when the JSON is read, and {@link #readFields} fills it.
 */
public interface DatabaseProperties extends Serializable {

    /**
     * @return the name of the database type, shown as the name of the node.
     */
    String getName();

    /**
     * @return which database on which server, for the user.
     */
    String getDescription();

    /**
     * @throws FeedbackException if a property needed to connect is missing or wrong
     */
    void validate() throws FeedbackException;

    /**
     * Never null; its class decides the kind of database and which class is recreated from the
     * JSON.
     */
    @NotNull
    IDatabaseType getType();

    /**
     * @return an id that tells apart spokes of the same kind, or null.
     */
    @Nullable
    UUID getUniqueId();

    /**
     * @return what identifies the data store of this database, so that syncs over the same
     * databases can exclude each other; or null.
     */
    @Nullable
    String getSyncStoreIdentifier();

    /**
     * Writes the fields of the properties, "type2ClassName" first, into the JSON object that the
     * caller has started.
     */
    void writeFields(JsonGenerator gen) throws IOException;

    /**
     * Reads the fields that {@link #writeFields} wrote. Fields missing from the node keep their
     * value.
     *
     * @param parser the parser the node came from, whose codec reads nested objects
     */
    void readFields(JsonNode node, JsonParser parser);
}
