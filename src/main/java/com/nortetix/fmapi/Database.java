/*
 * Snapshot of one hosted database's state, built either from the server's status JSON by the
 * package constructor or by Jackson through the private creator. Getters expose the fields, while
 * getFile and getDatabaseName derive a path and a bare name from them and are kept out of
 * serialization. equals and hashCode compare all ten fields.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.nortetix.fm.FMFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class Database {
    /**
     * Names must match the status text exactly, since the JSON constructor maps it with valueOf.
     */
    public enum Status {
        NORMAL, PAUSED, CLOSED, CLOSING, RESUMING, PAUSING, OPENING, CHECKING, EXCLUSIVE
    }

    private final int clients;
    private final String decryptHint;
    private final List<String> extendedPrivileges;
    private final String filename;
    private final String folder;
    private final boolean hasSavedDecryptKey;
    private final String id;
    private final boolean isEncrypted;
    private final long size;
    private final Status status;


    /**
     * Absent paths give 0 for clients and size, null for the text fields and false for the two
     * flags, but id, which is read with get, and status must be present.
     */
    Database(JsonNode json) {
        clients = json.at("/clients").intValue();
        decryptHint = json.at("/decryptHint").textValue();
        JsonNode extPrivsNode = json.at("/enabledExtPrivileges");
        // A JSON null or missing privileges entry becomes an empty immutable list; otherwise the
        // entry must be an array, and each element's text is copied in order.
        if (extPrivsNode instanceof NullNode || extPrivsNode.isMissingNode()) {
            extendedPrivileges = Collections.emptyList();
        } else {
            ArrayNode extPrivilegesNode = (ArrayNode) extPrivsNode;
            extendedPrivileges = new ArrayList<>(extPrivilegesNode.size());
            Iterator<JsonNode> it = extPrivilegesNode.elements();
            while (it.hasNext()) {
                extendedPrivileges.add(it.next().textValue());
            }
        }
        filename = json.at("/filename").textValue();
        folder = json.at("/folder").textValue();
        hasSavedDecryptKey = json.at("/hasSavedDecryptKey").asBoolean(false);
        id = json.get("id").textValue();
        isEncrypted = json.at("/isEncrypted").asBoolean(false);
        size = json.at("/size").longValue();
        // valueOf throws IllegalArgumentException for unknown text and NullPointerException when
        // the status is absent, so NORMAL maps but normal fails.
        status = Status.valueOf(json.at("/status").textValue());
    }

    /**
     * Jackson builds instances through this creator, binding each named property to the matching
     * field; its names differ from the server keys read above, e.g. extendedPrivileges instead of
     * enabledExtPrivileges.
     */
    @JsonCreator
    private Database(
            @JsonProperty(value = "clients") int clients,
            @JsonProperty(value = "decryptHint") String decryptHint,
            @JsonProperty(value = "extendedPrivileges") List<String> extendedPrivileges,
            @JsonProperty(value = "filename") String filename,
            @JsonProperty(value = "folder") String folder,
            @JsonProperty(value = "savedDecryptKey") boolean hasSavedDecryptKey,
            @JsonProperty(value = "id") String id,
            @JsonProperty(value = "encrypted") boolean isEncrypted,
            @JsonProperty(value = "size") long size,
            @JsonProperty(value = "status") Status status) {
        this.clients = clients;
        this.decryptHint = decryptHint;
        this.extendedPrivileges = extendedPrivileges;
        this.filename = filename;
        this.folder = folder;
        this.hasSavedDecryptKey = hasSavedDecryptKey;
        this.id = id;
        this.isEncrypted = isEncrypted;
        this.size = size;
        this.status = status;
    }

    public int getClients() {
        return clients;
    }

    public String getDecryptHint() {
        return decryptHint;
    }

    public List<String> getExtendedPrivileges() {
        return extendedPrivileges;
    }

    public String getFilename() {
        return filename;
    }

    public String getFolder() {
        return folder;
    }

    @JsonIgnore
    public File getFile() {
        // Folder and filename are joined with no separator added, so the folder text must end with
        // one before the conversion to a File.
        return FMFileUtils.convertFromFileMaker(getFolder() + getFilename());
    }

    public boolean isHasSavedDecryptKey() {
        return hasSavedDecryptKey;
    }

    public String getId() {
        return id;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public long getSize() {
        return size;
    }

    public Status getStatus() {
        return status;
    }

    @JsonIgnore
    public String getDatabaseName() {
        // Drops as many trailing characters as the extension is long, so the filename must end
        // with it: with the extension .ext, Sales.ext gives Sales. A filename shorter than the
        // extension throws StringIndexOutOfBoundsException.
        return filename.substring(0, filename.length() - ServerStatus.getFileExtension().length()); // remove the file extension
    }

    @Override
    public String toString() {
        return "Database{" +
                "clients=" + clients +
                ", decryptHint='" + decryptHint + '\'' +
                ", extendedPrivileges=" + extendedPrivileges +
                ", filename='" + filename + '\'' +
                ", folder='" + folder + '\'' +
                ", hasSavedDecryptKey=" + hasSavedDecryptKey +
                ", id='" + id + '\'' +
                ", isEncrypted=" + isEncrypted +
                ", size=" + size +
                ", status='" + status + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Database database = (Database) o;
        // decryptHint is compared null-safely, while the other object fields must be non-null.
        // Lists compare by content, so an empty ArrayList equals the empty list from the JSON
        // constructor.
        return clients == database.clients && hasSavedDecryptKey == database.hasSavedDecryptKey && isEncrypted == database.isEncrypted && size == database.size && Objects.equals(decryptHint, database.decryptHint) && extendedPrivileges.equals(database.extendedPrivileges) && filename.equals(database.filename) && folder.equals(database.folder) && id.equals(database.id) && status.equals(database.status);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(clients, decryptHint, extendedPrivileges, filename, folder, hasSavedDecryptKey, id, isEncrypted, size, status);
    }
}
