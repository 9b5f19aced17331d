/*
 * Describes a FileMaker Pro/Go database connection as an ssl flag plus wrapped
 * FMServerPropertiesV6 settings. SSL warnings are forced on the server settings to be ignored,
 * both in the conversion constructor and on every getServerProperties call. Changes to ssl notify
 * listeners through a PropertyChangeSupport created lazily on first use. Two instances are equal
 * when their ssl flags and server settings are equal. writeFields and readFields handle the JSON
 * form.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileMakerGoPropertiesV6 implements DatabaseProperties, FileMakerPropertiesV6, Cloneable {
    private static final long serialVersionUID = 0x2;
    /**
     * One FileMakerGoV6 type instance is shared by every properties object.
     */
    private final static IDatabaseType databaseType = new FileMakerGoV6();
    private boolean ssl = false;
    @NotNull
    private FMServerPropertiesV6 serverFile;
    /**
     * Transient and created on demand by getPcs, so it is null after Java deserialization until a
     * listener method or setSsl runs.
     */
    private transient PropertyChangeSupport pcs = null;

    public FileMakerGoPropertiesV6() {
        // The cast picks the UUID overload of the FMServerPropertiesV6 constructor.
        this.serverFile = new FMServerPropertiesV6((UUID) (null));
    }

    public FileMakerGoPropertiesV6(FileMakerGoProperties fileMakerGoProperties) {
        this.serverFile = new FMServerPropertiesV6(fileMakerGoProperties);
        this.serverFile.setIgnoreSslWarnings(true);
    }

    public String getName() {
        return "FileMaker Pro/Go";
    }

    public String getDescription() {
        // A database named "Sales" gives "Sales on FileMaker Pro/Go"; with no database the result
        // is just "FileMaker Pro/Go".
        return (this.serverFile.getDatabase() == null ? "" : this.serverFile.getDatabase() + " on ") + "FileMaker Pro/Go";
    }

    public void validate() {
        // N/A
    }

    @NotNull
    public IDatabaseType getType() {
        return databaseType;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            FileMakerGoPropertiesV6 that = (FileMakerGoPropertiesV6) o;
            // Listener support is left out of equality and hashing, so registered listeners never
            // affect comparisons.
            return this.ssl == that.ssl && Objects.equals(this.serverFile, that.serverFile);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.ssl, this.serverFile);
    }

    @NotNull
    public FMServerPropertiesV6 getServerProperties() {
        // This getter changes the wrapped settings on every call, so settings read from JSON with
        // the flag off come back with it on.
        this.serverFile.setIgnoreSslWarnings(true);
        return this.serverFile;
    }

    public FileMakerGoPropertiesV6 clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares serverFile and any existing
        // PropertyChangeSupport with the original, whose events name the original as their source.
        return (FileMakerGoPropertiesV6) super.clone();
    }

    @Nullable
    public UUID getUniqueId() {
        return null;
    }

    @Nullable
    public String getSyncStoreIdentifier() {
        return null;
    }

    public boolean isSsl() {
        return this.ssl;
    }

    public void setSsl(boolean ssl) {
        PropertyChangeSupport pcs = this.getPcs();
        boolean oldSsl = this.ssl;
        this.ssl = ssl;
        // PropertyChangeSupport sends no event when the old and new values are equal, so setting
        // the same flag twice notifies listeners only once.
        pcs.firePropertyChange("ssl", oldSsl, ssl);
    }

    private PropertyChangeSupport getPcs() {
        if (this.pcs == null) {
            this.pcs = new PropertyChangeSupport(this);
        }

        return this.pcs;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.getPcs().addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.getPcs().addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.getPcs().removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.getPcs().removePropertyChangeListener(propertyName, listener);
    }

    public void writeFields(JsonGenerator gen) throws IOException {
        // The type's class name is written first; readFields does not read this field back.
        gen.writeStringField("type2ClassName", this.getType().getClass().getName());
        gen.writeBooleanField("ssl", this.ssl);
        gen.writeObjectField("serverFile", this.serverFile);
    }

    public void readFields(JsonNode node, JsonParser parser) {
        // asBoolean(false) falls back to false only when the ssl node is present but not
        // boolean-like.
        this.ssl = node.get("ssl").asBoolean(false);

        try {
            // An IOException from the codec is rethrown unchecked. The new serverFile keeps
            // whatever ignore-warnings value the JSON held until getServerProperties sets it
            // again.
            this.serverFile = parser.getCodec().treeToValue(node.get("serverFile"), FMServerPropertiesV6.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        return "FileMaker Pro/Go";
    }
}
