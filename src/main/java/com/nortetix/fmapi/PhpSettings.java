package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Immutable snapshot of PHP settings, read from a JSON object in the constructor and exposed by
 * getters.
 */
public class PhpSettings {
    private final String characterEncoding;
    private final boolean dataPreValidation;
    private final boolean enabled;
    private final String errorMessageLanguage;
    private final boolean useFileMakerPhp;

    /**
     * Each key must be present: get returns null for a missing key, so the chained call throws
     * NullPointerException. A key of the wrong JSON type gives null from textValue and false from
     * booleanValue instead of an error.
     */
    public PhpSettings(JsonNode json) {
        this.characterEncoding = json.get("characterEncoding").textValue();
        this.dataPreValidation = json.get("dataPreValidation").booleanValue();
        this.enabled = json.get("enabled").booleanValue();
        this.errorMessageLanguage = json.get("errorMessageLanguage").textValue();
        this.useFileMakerPhp = json.get("useFileMakerPhp").booleanValue();
    }

    public String getCharacterEncoding() {
        return this.characterEncoding;
    }

    public boolean isDataPreValidation() {
        return this.dataPreValidation;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getErrorMessageLanguage() {
        return this.errorMessageLanguage;
    }

    public boolean isUseFileMakerPhp() {
        return this.useFileMakerPhp;
    }
}
